/*
 * Suspending helper that removes a printer from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Printer

suspend fun deletePrinter(p: Printer) { App.repo.deletePrinter(p.id) }

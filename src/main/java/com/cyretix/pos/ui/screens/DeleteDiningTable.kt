/*
 * Removes a dining table from the app repository, passing only its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable

fun deleteDiningTable(t: DiningTable) { App.repo.deleteTable(t.id) }

/*
 * Removes the given discount from App.repo, passing only its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Discount

fun deleteDiscount(d: Discount) = App.repo.deleteDiscount(d.id)

/*
 * Opens a shift with the opening amount from UI state, under App.staff.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

fun openShift(opening: MutableState<Long>) {
    App.repo.openShift(opening.value, App.staff)
}

/*
 * Starts a shift with the opening cash held in UI state and the current staff.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo

/** Open shift state change */
suspend fun openShift(repo: Repo, openingCash: MutableState<Long>) {
    repo.openShift(openingCash.value, App.staff)
}

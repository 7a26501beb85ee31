/*
 * Closes the shift with the counted amount and the trimmed note, under App.staff.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo

fun closeShiftRequest(counted: MutableState<Long>, note: MutableState<String>): Repo.ShiftSummary? =
    App.repo.closeShift(counted.value, note.value.trim(), App.staff)

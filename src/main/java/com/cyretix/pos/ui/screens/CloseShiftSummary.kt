/*
 * Loads a shift's summary on the IO dispatcher and publishes it into the given state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Shift
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun closeShiftSummary(
    sh: Shift,
    closed: MutableState<Repo.ShiftSummary?>,
) {
    // Unlike closeShiftFlow, there is no App.bump or printing here.
    val sm = withContext(Dispatchers.IO) { loadShiftSummary(sh) }
    closed.value = sm
}

/*
 * Closes the shift on the IO dispatcher, publishes the result to UI state, then prints it.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun closeShiftFlow(
    counted: MutableState<Long>,
    note: MutableState<String>,
    closing: MutableState<Boolean>,
    closed: MutableState<Repo.ShiftSummary?>,
    ctx: Context,
    scope: CoroutineScope,
) {
    val sm = withContext(Dispatchers.IO) { closeShiftRequest(counted, note) }
    // closing is reset to false whether or not a summary came back.
    App.bump(); closing.value = false; closed.value = sm
    // A non-null result from PrintService.shift is shown as a toast.
    if (sm != null) { val e = PrintService.shift(ctx, App.repo, sm); if (e != null) App.toast(scope, e) }
}

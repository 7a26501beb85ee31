/*
 * Prints a shift summary through PrintService.shift, then shows a toast in the given scope.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

private suspend fun printShiftSummary(scope: CoroutineScope, ctx: Context, summary: Repo.ShiftSummary) {
    // A non-null result from PrintService.shift becomes the toast text; null shows "Dicetak".
    App.toast(scope, PrintService.shift(ctx, App.repo, summary) ?: "Dicetak")
}

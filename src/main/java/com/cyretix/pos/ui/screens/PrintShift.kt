/*
 * Prints a given shift summary and toasts either the error or a success message.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun printShift(scope: CoroutineScope, ctx: Context, sm: Repo.ShiftSummary) {
    val err = PrintService.shift(ctx, App.repo, sm)
    // A null result from PrintService.shift is treated as success.
    App.toast(scope, err ?: "Dicetak")
}

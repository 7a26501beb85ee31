/*
 * Prints a bill-mode receipt for the given id through PrintService, then reports the outcome in a
 * toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.printUnpaidDetail(ctx: Context, id: Long) {
    val msg = PrintService.receipt(ctx, App.repo, id, bill = true)
    // A null result from receipt shows the fixed default text, while any returned string is shown
    // in its place.
    App.toast(this, msg ?: "Tagihan dicetak")
}

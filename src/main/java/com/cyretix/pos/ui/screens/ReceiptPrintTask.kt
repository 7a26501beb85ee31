/*
 * Suspending action that prints the receipt for the given id via PrintService. It then toasts the
 * returned message, or "Dicetak" when the call returns null.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

internal class ReceiptPrintTask(
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: Long,
) {
    suspend operator fun invoke() {
        App.toast(
            scope,
            PrintService.receipt(context, App.repo, id, true) ?: "Dicetak",
        )
    }
}

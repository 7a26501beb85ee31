/*
 * Prints the receipt for a paid order and toasts the result.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/** Background job: print receipt after payment */
suspend fun printPaymentReceipt(scope: CoroutineScope, context: Context, repo: Repo, order: Order) {
    // A null result means success; any other value is the error text shown.
    val err = PrintService.receipt(context, repo, order.id)
    App.toast(scope, err ?: "Struk dicetak")
}

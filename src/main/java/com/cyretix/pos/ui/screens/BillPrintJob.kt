package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun printBill(scope: CoroutineScope, context: Context, repo: Repo, orderId: Long) {
    // Same receipt path as the payment receipt, but printed as a bill.
    val err = PrintService.receipt(context, repo, orderId, bill = true)
    App.toast(scope, err ?: "Tagihan dicetak")
}

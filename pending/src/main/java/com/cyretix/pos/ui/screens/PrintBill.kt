package com.cyretix.pos.ui.screens

import android.content.Context

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService

import kotlinx.coroutines.CoroutineScope

suspend fun printBill(scope: CoroutineScope, ctx: Context, repo: Repo, orderId: Long) {
    // A null result from receipt means success. Otherwise its message is shown.
    val r = PrintService.receipt(ctx, repo, orderId, checkPrice = true); App.toast(scope, r ?: "Tagihan dicetak")
}

/*
 * Reprints kitchen tickets for lines that are already sent or done, then shows the outcome as a
 * toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context

import com.cyretix.pos.App
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService

import kotlinx.coroutines.CoroutineScope

/** Cetak ulang tiket dapur untuk item berstatus 1 atau 2. */
suspend fun reprintKitchenTickets(items: List<OrderItem>, ctx: Context, repo: Repo, o: Order, scope: CoroutineScope) {
    val active = items.filter { it.status == ItemStatus.SENT || it.status == ItemStatus.DONE }
    // Only the filtered lines are passed to PrintService.kitchen.
    val r = PrintService.kitchen(ctx, repo, o, active, true)
    // An empty result shows the success text; otherwise the returned messages are joined with
    // semicolons.
    App.toast(scope, if (r.isEmpty()) "Dicetak ulang" else r.joinToString("; "))
}

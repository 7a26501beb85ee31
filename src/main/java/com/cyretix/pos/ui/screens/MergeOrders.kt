/*
 * Merges one order into another, writing on the IO dispatcher before any UI follow-up.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mergeOrders(
    scope: CoroutineScope,
    repo: Repo,
    orderId: Long,
    target: Order,
    openOrder: (Long) -> Unit,
) {
    withContext(Dispatchers.IO) {
        repo.mergeOrders(orderId, target.id)
    }
    // Runs only after the write returns; navigation goes to target.id rather than orderId.
    App.bump(); App.toast(scope, "Digabung ke ${target.title}"); openOrder(target.id)
}

/*
 * Splits an order on the IO dispatcher using the moves map and App.staff, then bumps, toasts and
 * opens the id the repository returns.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun splitOrder(
    scope: CoroutineScope,
    openOrder: (Long) -> Unit,
    repo: Repo,
    orderId: Long,
    moves: Map<Long, Int>,
) {
    val newId = withContext(Dispatchers.IO) {
        repo.splitOrder(orderId, moves, App.staff)
    }
    App.bump()
    App.toast(scope, "Bill baru dibuat — bayar terpisah")
    openOrder(newId)
}

/*
 * Voids an order with a reason and App.staff on the IO dispatcher; only after that write returns
 * does it bump, toast and call back.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun voidOrder(
    scope: CoroutineScope,
    back: () -> Unit,
    repo: Repo,
    orderId: Long,
    reason: String,
) {
    withContext(Dispatchers.IO) {
        repo.voidOrder(orderId, reason, App.staff)
    }
    App.bump()
    App.toast(scope, "Order dibatalkan")
    back()
}

/*
 * Suspending action that voids order id with the reason, recording App.staff as read at call time.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal class ReceiptVoidTask(
    private val id: Long,
    private val reason: String,
) {
    suspend operator fun invoke() {
        App.repo.voidOrder(id, reason, App.staff)
    }
}

/*
 * Forwards the id, reason and current App.staff to the repository's voidOrder.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

suspend fun voidUnpaidOrder(id: Long, reason: String) {
    App.repo.voidOrder(id, reason, App.staff)
}

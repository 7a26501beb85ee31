/*
 * Calls repo.sendToKitchen, then reloads the order; the !! throws if the order is missing.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

suspend fun sendToKitchenAndOrder(repo: Repo, orderId: Long): Pair<List<OrderItem>, Order> {
    val prints = repo.sendToKitchen(orderId)
    return prints to (repo.order(orderId)!!)
}

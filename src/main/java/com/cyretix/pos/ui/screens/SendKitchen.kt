package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

/** Sends the order to the kitchen and returns the sent lines together with
 *  the reloaded order. */
suspend fun sendKitchen(repo: Repo, orderId: Long): Pair<List<OrderItem>, Order> {
    val tickets = repo.sendToKitchen(orderId)
    // Throws if the order cannot be reloaded after sending.
    val newOrder = repo.order(orderId)!!
    return tickets to newOrder
}

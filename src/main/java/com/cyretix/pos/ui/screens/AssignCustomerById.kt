/*
 * Loads the customer with this id and attaches it to the order.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order

internal suspend fun assignCustomerById(order: Order, id: Long) {
    App.repo.setCustomer(order.id, App.repo.customer(id))
}

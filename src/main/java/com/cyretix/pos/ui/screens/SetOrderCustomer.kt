/*
 * Attaches the given customer to the order directly, without a prior save or lookup.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.Order

internal suspend fun setOrderCustomer(order: Order, customer: Customer) {
    App.repo.setCustomer(order.id, customer)
}

/*
 * Detaches any customer from the order by passing null to setCustomer.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order

internal suspend fun clearCustomer(order: Order) {
    App.repo.setCustomer(order.id, null)
}

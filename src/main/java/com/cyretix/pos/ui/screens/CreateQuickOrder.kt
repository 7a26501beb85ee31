package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderType

// Creates a quick order: a tab carries the name as its label, a takeaway stores
// a non-blank name as the customer name.

internal fun createQuickOrder(type: OrderType, name: String): Long {
    val id = App.repo.createOrder(type, table = null, guests = 1, staff = App.staff, label = if (type == OrderType.TAB) name else "")
    // A takeaway gets no label, and a blank name is never written as the customer name.
    if (type == OrderType.TAKEAWAY && name.isNotBlank()) App.repo.updateOrderInfo(id, customerName = name)
    return id
}

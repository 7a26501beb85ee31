/*
 * Saves the order-info dialog by reading its Compose state holders into one repository update.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderType

suspend fun saveOrderInfo(
    order: Order,
    guests: MutableIntState,
    note: MutableState<String>,
    tab: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    fee: MutableState<Long>,
) {
    // Repository order is address, phone, name, unlike the parameters; text is trimmed, and fee
    // goes only for delivery orders, else null.
    App.repo.updateOrderInfo(
        order.id,
        guests.intValue,
        note.value.trim(),
        tab.value.trim(),
        address.value.trim(),
        phone.value.trim(),
        name.value.trim(),
        if (order.type == OrderType.DELIVERY) fee.value else null,
    )
}

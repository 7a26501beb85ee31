/*
 * Saves the customer, attaches it by its returned id, then calls App.bump and onDismiss.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickCustomer(
    onDismiss: () -> Unit,
    customer: Customer,
    order: Order
) {
    // Both repository steps run on Dispatchers.IO, in this order.
    val id = withContext(Dispatchers.IO) { saveCustomer(customer) }
    withContext(Dispatchers.IO) { assignCustomerById(order, id) }
    App.bump(); onDismiss()
}

/*
 * Creates a delivery order for the captured customer and the current App.staff through App.repo.
 * It returns the repository's Long result and ignores the scope.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.OrderType
import kotlinx.coroutines.CoroutineScope

internal class CreateDeliveryOrder(
    private val c: Customer,
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long =
        App.repo.createOrder(OrderType.DELIVERY, null, 1, App.staff, customer = c)
}

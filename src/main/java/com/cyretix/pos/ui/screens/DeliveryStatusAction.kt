package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.DeliveryStatus
import com.cyretix.pos.data.Order

internal class DeliveryStatusAction(
    private val o: Order,
    private val d: String,
) : suspend () -> Unit {
    // Status is raised to at least 2 but never lowered.
    override suspend fun invoke() {
        // Example: status 1 becomes 2 and status 3 stays 3, while d always replaces the stored
        // string.
        App.repo.setDelivery(o.id, if (o.deliveryStatus >= DeliveryStatus.ON_THE_WAY) o.deliveryStatus else DeliveryStatus.ON_THE_WAY, d)
    }
}

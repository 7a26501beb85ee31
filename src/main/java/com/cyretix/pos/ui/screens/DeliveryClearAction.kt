package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order

internal class DeliveryClearAction(
    private val o: Order,
    private val i: Int,
) : suspend () -> Unit {
    /**
     * Sets status i; the null driver leaves the stored driver as it is.
     */
    override suspend fun invoke() {
        App.repo.setDelivery(o.id, i, null)
    }
}

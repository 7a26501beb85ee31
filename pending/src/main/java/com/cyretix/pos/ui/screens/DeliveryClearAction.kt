package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order

private class DeliveryClearAction(
    private val o: Order,
    private val i: Int,
) : suspend () -> Unit {
    /**
     * Keeps status i and writes null as the delivery string, clearing it.
     */
    override suspend fun invoke() {
        App.repo.setDelivery(o.id, i, null)
    }
}

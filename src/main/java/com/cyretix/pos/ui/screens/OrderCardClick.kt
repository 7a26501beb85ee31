/*
 * Binds one order to a click callback, giving a no-argument action.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Order

private class OrderCardClick(
    private val onClick: (Order) -> Unit,
    private val o: Order,
) : () -> Unit {
    override fun invoke() = onClick(o)
}

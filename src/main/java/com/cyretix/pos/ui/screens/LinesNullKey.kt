/*
 * Returns null for every order item it is given.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.OrderItem

private object LinesNullKey : (OrderItem) -> Any? {
    override fun invoke(item: OrderItem): Any?  {
        return null
    }
}

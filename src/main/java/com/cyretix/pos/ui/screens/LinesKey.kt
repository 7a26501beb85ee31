/*
 * Maps a list index to the key of that order item.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.OrderItem

private class LinesKey(private val key: (OrderItem)->Any, private val items: List<OrderItem>): (Int)->Any {
    override fun invoke(index: Int): Any  = key(items[index])
}

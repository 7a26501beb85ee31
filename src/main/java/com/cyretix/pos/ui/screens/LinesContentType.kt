/*
 * Looks up the order item at an index and returns its content type.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.OrderItem

private class LinesContentType(private val contentType: (OrderItem)->Any?, private val items: List<OrderItem>): (Int)->Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

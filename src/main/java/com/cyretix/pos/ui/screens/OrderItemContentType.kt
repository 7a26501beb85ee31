package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Item

/**
 * Maps a grid index to the content type of the item at that index.
 */
private class OrderItemContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the grid indexes this same list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content-type function into a per-index one, reading each item from the given
 * list.
 */
package com.cyretix.pos.ui.screens

private class CardGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to its item's content type through the given lambda.
 */
package com.cyretix.pos.ui.screens

private class ReceiptContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

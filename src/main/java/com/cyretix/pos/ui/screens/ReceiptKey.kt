/*
 * Maps a list index to its item's key through the given key lambda.
 */
package com.cyretix.pos.ui.screens

private class ReceiptKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Maps a list index to the content type of the item there; out-of-range indices throw.
 */
package com.cyretix.pos.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

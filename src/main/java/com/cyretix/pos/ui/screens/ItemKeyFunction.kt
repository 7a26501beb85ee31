/*
 * Maps a list index to the key computed for the item there; out-of-range indices throw.
 */
package com.cyretix.pos.ui.screens

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}

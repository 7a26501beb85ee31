/*
 * Turns a per-item key function into a per-index one over the given list.
 */
package com.cyretix.pos.ui.screens

private class CardGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

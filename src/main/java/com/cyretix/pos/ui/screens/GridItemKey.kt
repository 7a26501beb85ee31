/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.cyretix.pos.ui.screens

internal class GridItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}

/*
 * Adapts a per-ingredient key function to the index-based form, looking each ingredient up by its
 * position.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Ingredient

private class StockTabItemKey(
    private val key: (Ingredient) -> Any,
    private val items: List<Ingredient>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

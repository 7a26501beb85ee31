/*
 * Adapts a per-ingredient content-type function to the index-based form, looking each ingredient
 * up by its position.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Ingredient

private class StockTabItemContentType(
    private val contentType: (Ingredient) -> Any?,
    private val items: List<Ingredient>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

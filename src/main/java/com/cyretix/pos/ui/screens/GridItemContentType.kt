/*
 * Adapts a per-item content-type function to the index-based form that lazy grids expect.
 */
package com.cyretix.pos.ui.screens

internal class GridItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

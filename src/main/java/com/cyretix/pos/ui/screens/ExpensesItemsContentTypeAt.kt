/*
 * Turns an item content-type function into a function of list index.
 */
package com.cyretix.pos.ui.screens

class ExpensesItemsContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

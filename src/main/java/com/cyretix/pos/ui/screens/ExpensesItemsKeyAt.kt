/*
 * Turns an item key function into a function of list index.
 */
package com.cyretix.pos.ui.screens

class ExpensesItemsKeyAt(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

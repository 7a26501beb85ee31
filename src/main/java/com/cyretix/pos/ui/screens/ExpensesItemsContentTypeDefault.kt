/*
 * Content-type function that gives null for every item.
 */
package com.cyretix.pos.ui.screens

object ExpensesItemsContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

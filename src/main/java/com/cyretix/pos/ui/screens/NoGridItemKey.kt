/*
 * Item function that returns null for any input it gets.
 */
package com.cyretix.pos.ui.screens

internal object NoGridItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

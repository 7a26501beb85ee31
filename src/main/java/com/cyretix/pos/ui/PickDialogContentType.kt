/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.cyretix.pos.ui

internal class PickDialogContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

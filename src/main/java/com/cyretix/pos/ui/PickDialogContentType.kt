package com.cyretix.pos.ui

/**
 * Turns a list index into the caller's content type for that item.
 */
internal class PickDialogContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

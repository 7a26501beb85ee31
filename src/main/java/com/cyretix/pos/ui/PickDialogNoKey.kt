package com.cyretix.pos.ui

/**
 * Key function for pickers without item keys; returns null for every item.
 */
internal object PickDialogNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

/*
 * Key function that yields null for any item, so items get no key.
 */
package com.cyretix.pos.ui.screens

private object ReceiptDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

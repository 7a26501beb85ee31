/*
 * Key function that returns null for every item, so items get no key.
 */
package com.cyretix.pos.ui.screens

private object KitchenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

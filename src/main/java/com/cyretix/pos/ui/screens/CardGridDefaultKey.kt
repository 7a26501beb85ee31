/*
 * A key function that returns null for every item it is given.
 */
package com.cyretix.pos.ui.screens

private object CardGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * A function object that returns null for any item it receives.
 */
package com.cyretix.pos.ui.screens

private object GridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

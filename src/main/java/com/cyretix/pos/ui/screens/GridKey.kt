/*
 * Turns a per-item key function into an index-keyed lookup over items.
 */
package com.cyretix.pos.ui.screens

private class GridKey<T>(private val key: (T)->Any, private val items: List<T>): (Int)->Any {
    override fun invoke(index: Int): Any  = key(items[index])
}

/*
 * Adapts a per-item key function to the index-based key a lazy list expects.
 */
package com.cyretix.pos.ui.screens

/**
 * Kunci item ke-`index`, diambil dengan fungsi [key] dari [items].
 */
internal class PurchaseItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

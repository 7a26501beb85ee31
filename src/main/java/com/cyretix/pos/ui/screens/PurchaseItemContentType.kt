/*
 * Adapts a per-item content-type function to an index lookup; the index must lie within items.
 */
package com.cyretix.pos.ui.screens

/**
 * Jenis konten item ke-`index`, diambil dengan fungsi [contentType] dari [items].
 */
internal class PurchaseItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

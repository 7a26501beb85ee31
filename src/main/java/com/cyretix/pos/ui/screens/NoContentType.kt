/*
 * Content-type function that returns null for every item passed in.
 */
package com.cyretix.pos.ui.screens

/**
 * Bawaan `contentType = { null }`: semua item dianggap satu jenis konten.
 */
internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

package com.cyretix.pos.ui.screens

/** Always-null content type for vendor rows. */
object VendorTabNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }

package com.cyretix.pos.ui.screens

/** `contentType` bawaan untuk item grid menu: selalu null. */
internal object MenuGridNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

package com.cyretix.pos.ui.screens

/** `contentType` bawaan untuk item grid menu: selalu null. */
internal object MenuGridNullLambda : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }

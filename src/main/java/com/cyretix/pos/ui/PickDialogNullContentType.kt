package com.cyretix.pos.ui

/**
 * Content type for picker rows: null for every item, so all rows share one type.
 */
internal object PickDialogNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

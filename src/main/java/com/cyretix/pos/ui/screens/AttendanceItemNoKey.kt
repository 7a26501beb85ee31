package com.cyretix.pos.ui.screens

/** Default content type for list items: always null. */
private object AttendanceItemNoKey : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

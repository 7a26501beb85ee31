package com.cyretix.pos.ui.screens

// Default per-item value for lazy list items: always null.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Stateless object, so one shared instance serves every list.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package com.cyretix.pos.ui

/** Evaluate [block] computing a value, or null if it throws. */
internal fun runOrNull(block: () -> Any?): Any? =
    try { block() } catch (t: Throwable) { null }

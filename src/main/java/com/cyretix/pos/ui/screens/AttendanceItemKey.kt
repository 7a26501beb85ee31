package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.WorkTime

/** Maps a list index to the key of the item at that index. */
private class AttendanceItemKey(
    private val key: (item: WorkTime) -> Any,
    private val items: List<WorkTime>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        return key(item)
    }
}

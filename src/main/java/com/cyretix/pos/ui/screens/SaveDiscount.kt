/*
 * Builds an updated Discount from form state holders and passes it to App.repo.saveDiscount.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Discount

/**
 * Name and time strings are trimmed but days is passed as typed; ids is copied with toList so the
 * saved discount holds a plain list, not the live SnapshotStateList.
 */
fun saveDiscount(
    d: Discount,
    ids: SnapshotStateList<Long>,
    name: MutableState<String>,
    kind: MutableIntState,
    value: MutableState<Long>,
    scope: MutableIntState,
    days: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    active: MutableState<Boolean>,
) = App.repo.saveDiscount(
    d.copy(
        name = name.value.trim(),
        kind = kind.intValue,
        value = value.value,
        scope = scope.intValue,
        days = days.value,
        startTime = start.value.trim(),
        endTime = end.value.trim(),
        itemIds = ids.toList(),
        active = active.value,
    )
)

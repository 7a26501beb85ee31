package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Discount

/**
 * appliesToItems is true only when the scope is 1. The item ids are copied from the live list, and
 * start and end times are trimmed but days are not.
 */
fun saveDiscount(
    d: Discount,
    ids: SnapshotStateList<Long>,
    nameDelegate: MutableState<String>,
    kindDelegate: MutableIntState,
    valueDelegate: MutableState<Long>,
    scopeDelegate: MutableIntState,
    daysDelegate: MutableState<String>,
    startDelegate: MutableState<String>,
    endDelegate: MutableState<String>,
    activeDelegate: MutableState<Boolean>,
) = App.repo.saveDiscount(
    d.copy(
        name = nameDelegate.value.trim(),
        kind = kindDelegate.intValue,
        value = valueDelegate.value,
        scope = scopeDelegate.intValue,
        days = daysDelegate.value,
        startTime = startDelegate.value.trim(),
        endTime = endDelegate.value.trim(),
        itemIds = ids.toList(),
        active = activeDelegate.value,
    )
)

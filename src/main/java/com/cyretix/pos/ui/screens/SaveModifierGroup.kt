/*
 * Saves a copy of the modifier group with the trimmed name and the selection limits from screen
 * state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.cyretix.pos.App
import com.cyretix.pos.data.ModifierGroup

internal suspend fun saveModifierGroup(group: ModifierGroup, name: MutableState<String>, min: MutableIntState, max: MutableIntState) {
    // For example, min 0 and max 0 give maxSel 1, and min 3 and max 2 give maxSel 3.
    val minValue = min.intValue
    // The maximum selection is never below the minimum, nor below 1.
    App.repo.saveModifierGroup(group.copy(name = name.value.trim(), minSel = minValue, maxSel = max.intValue.coerceAtLeast(minValue.coerceAtLeast(1))))
}

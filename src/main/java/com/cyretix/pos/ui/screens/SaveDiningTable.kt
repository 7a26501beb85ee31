/*
 * Saves an edited dining table by copying it with the form's name and seat count.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable

fun saveDiningTable(t: DiningTable, nameState: MutableState<String>, seatsState: MutableIntState) {
    // The name is trimmed, and the id and other fields carry over unchanged through copy.
    App.repo.saveTable(t.copy(name = nameState.value.trim(), seats = seatsState.intValue))
}

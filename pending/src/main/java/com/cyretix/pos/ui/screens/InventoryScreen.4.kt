package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.ui.Choice

// Choice row content for the stock adjustment reason; selecting an option stores its key.
@Composable
private fun RowScope.ReasonChoices(reason: MutableState<String>) {
    // Keys are what gets stored; labels are only shown on the choices.
    val options = listOf(
        "RUSAK" to "Rusak / basi",
        "HILANG" to "Hilang",
        "PAKAI" to "Pemakaian lain",
        "TAMBAH" to "Tambah (bonus)"
    )
    // A reason value matching no key leaves every option unselected; clicking one overwrites it
    // with that key.
    options.forEach { (key, label) ->
        Choice(label, reason.value == key) { reason.value = key }
    }
}

// onValueChange handler for a stock form text field: stores the typed text in its state.
private fun fieldSetter(field: MutableState<String>): (String) -> Unit = { field.value = it }

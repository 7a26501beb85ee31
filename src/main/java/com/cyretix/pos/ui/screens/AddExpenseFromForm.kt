/*
 * Sends the expense form's current values, with the current staff, to App.repo.addExpense to
 * record a new expense.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

internal suspend fun addExpenseFromForm(
    cat: MutableState<String>,
    name: MutableState<String>,
    amount: MutableState<Long>,
    note: MutableState<String>,
    drawer: MutableState<Boolean>,
) {
    // Name and note are trimmed of surrounding whitespace; category and amount pass through
    // unchanged.
    App.repo.addExpense(
        cat.value,
        name.value.trim(),
        amount.value,
        note.value.trim(),
        drawer.value,
        App.staff,
    )
}

package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Expense

/**
 * Only copies e.id into deleting; nothing is removed from the repository here.
 */
private class ExpenseDeleteAction(
    val e: Expense,
    val deleting: MutableState<Long>,
) : () -> Unit {
    // Marks the expense as pending deletion
    override fun invoke() = run {
        deleting.value = e.id
    }
}

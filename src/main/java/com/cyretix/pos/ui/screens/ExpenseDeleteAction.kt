package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Expense

/**
 * Only puts e into deleting; nothing is removed from the repository here.
 */
internal class ExpenseDeleteAction(
    val e: Expense,
    val deleting: MutableState<Expense?>,
) : () -> Unit {
    // Marks the expense as pending deletion
    override fun invoke() {
        deleting.value = e
    }
}

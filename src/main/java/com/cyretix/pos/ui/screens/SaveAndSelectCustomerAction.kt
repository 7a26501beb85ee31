/*
 * Suspend action that saves a customer and then selects it.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

private class SaveAndSelectCustomerAction(
    private val c: Customer,
    private val selected: MutableState<Long>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The id returned by saveCustomer becomes the selection, so the selection changes only
        // after the save returns.
        selected.value = App.repo.saveCustomer(c)
    }
}

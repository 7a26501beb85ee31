/*
 * Click action that sets the nullable selection to the captured customer's id without calling the
 * repository.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Customer

internal class SelectCustomerAction(
    private val c: Customer,
    private val selected: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        selected.value = c.id
    }
}

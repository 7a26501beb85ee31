/*
 * Suspend action that saves the captured customer through App.repo and discards the id it returns.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal class SaveCustomerAction(
    private val c: Customer
) : suspend () -> Unit {
    override suspend fun invoke() {
        App.repo.saveCustomer(c)
    }
}

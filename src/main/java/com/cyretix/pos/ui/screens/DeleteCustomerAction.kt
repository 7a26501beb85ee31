/*
 * Suspend action that deletes the captured customer through App.repo by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal class DeleteCustomerAction(
    private val cu: Customer
) : suspend () -> Unit {
    override suspend fun invoke() {
        App.repo.deleteCustomer(cu.id)
    }
}

/*
 * Passes the customer to the repository's save and returns the resulting id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal suspend fun saveCustomer(customer: Customer): Long = App.repo.saveCustomer(customer)

/*
 * Reads the phone state's value at the moment of the call. Returns the customer from the
 * repository's phone lookup, which may be null.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import kotlinx.coroutines.CoroutineScope

internal class NewDeliveryCustomerLookup(
    private val phone: MutableState<String>,
) : suspend (CoroutineScope) -> Customer? {
    override suspend fun invoke(scope: CoroutineScope): Customer? = App.repo.customerByPhone(phone.value)
}

/*
 * Saves the delivery form's customer on the IO dispatcher, then passes the stored record to the
 * caller; the reads and the save run in one block, so every repository call finishes before
 * onCreate runs.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the customer (creating the record, or updating a picked one) and hands
 * the full [Customer] to [onCreate].
 */
internal suspend fun confirmNewDelivery(
    onCreate: (Customer) -> Unit,
    known: MutableState<Customer?>,
    name: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>,
) {
    val customer = withContext(Dispatchers.IO) {
        val save = known.value
        val id = if (save != null) {
            // A picked customer keeps its phone and other fields; only the trimmed name and
            // address replace the old values.
            App.repo.saveCustomer(save.copy(name = name.value.trim(), address = address.value.trim()))
            save.id
        } else {
            // A new record starts with id 0L, and the id that saveCustomer returns is used for the
            // reload.
            App.repo.saveCustomer(Customer(0L, name.value.trim(), phone.value.trim(), address.value.trim(), "", null, 0L, 0L, 0L, 0))
        }
        // The row is read back so onCreate gets the stored values; `!!` throws if no customer has
        // that id.
        App.repo.customer(id)!!
    }
    onCreate(customer)
}

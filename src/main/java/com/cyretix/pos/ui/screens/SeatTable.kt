package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.TableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Seating a table: creates a DINE_IN order on the table with the party's guest
// count, closes the seating sheet and opens the new order.

internal suspend fun seatTable(
    openOrder: (Long) -> Unit,
    table: TableState, guests: MutableIntState, seating: MutableState<TableState?>,
) {
    val id = withContext(Dispatchers.IO) {
        // The guest count is read once here, so later changes to guests do not reach this order.
        App.repo.createOrder(OrderType.DINE_IN, table = table.table, guests = guests.intValue, staff = App.staff)
    }
    // The sheet is cleared only after the order exists.
    seating.value = null
    App.bump()
    openOrder(id)
}

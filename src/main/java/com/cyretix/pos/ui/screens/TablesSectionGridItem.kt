package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyretix.pos.data.TableState

/**
 * One tile of the tables grid: a table with an order opens it on tap, a free
 * table starts seating.
 */
internal class TablesSectionGridItem(
    val items: List<TableState>, val now: Long,
    val openOrder: (Long) -> Unit, val seating: MutableState<TableState?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val t = items[index]
        // Keyed on the table and openOrder, so the tap handler is rebuilt when either changes.
        TableTile(t, now, remember(t, openOrder) { {
            val oid = t.orderId
            // A table with no order id is put into seating instead of opening an order.
            if (oid != null) openOrder(oid) else seating.value = t
        } })
    }
}

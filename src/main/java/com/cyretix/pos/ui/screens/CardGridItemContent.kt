/*
 * Draws one grid cell for each index. It reads the item at that index as an Order and draws an
 * OrderCard with the shared now value. The click and extra callbacks are wrapped so that each one
 * receives this order.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.cyretix.pos.data.Order

internal class CardGridItemContent(
    private val items: List<Any?>,
    private val now: Long,
    private val selectedId: Long?,
    private val onClick: (Order) -> Unit,
    private val extra: @Composable (Order) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // If the item at this index is not an Order, the cast throws ClassCastException.
        val o = items[index] as Order
        // The card is marked selected only when the order's id equals selectedId.
        OrderCard(
            o, now, o.id == selectedId,
            onClick = { onClick(o) },
            extra = { extra(o) },
        )
    }
}

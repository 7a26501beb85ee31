/*
 * Binds one order to a composable extra-content callback, giving a no-argument composable for that
 * order.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.Composable
import com.cyretix.pos.data.Order

private class OrderCardExtra(
    private val extra: @Composable (Order) -> Unit,
    private val o: Order,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = extra(o)
}

/*
 * Click callback that stores this order's id in the shared selection state, so the composables
 * that read it recompose.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Order

internal class ReceiptSelectAction(
    private val order: Order,
    private val selected: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = order.id
    }
}

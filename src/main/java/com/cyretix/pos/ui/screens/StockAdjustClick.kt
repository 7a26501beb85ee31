/*
 * A click handler that writes its one ingredient into the shared adjusting state each time it is
 * invoked.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Ingredient

internal class StockAdjustClick(
    private val ingredient: Ingredient,
    private val adjusting: MutableState<Ingredient?>,
) : () -> Unit {
    override fun invoke() {
        adjusting.value = ingredient
    }
}

/*
 * A click handler that writes its one ingredient into the shared editing state each time it is
 * invoked.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Ingredient

internal class StockEditClick(
    private val ingredient: Ingredient,
    private val editing: MutableState<Ingredient?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = ingredient
    }
}

/*
 * Records a stock change for one ingredient through the shared repository, with the note trimmed
 * and the current staff attached.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient

internal suspend fun applyStockAdjustment(
    ingredient: Ingredient,
    delta: Double,
    kind: MutableState<String>,
    note: MutableState<String>,
) {
    App.repo.adjustStock(ingredient.id, delta, kind.value, note.value.trim(), App.staff)
}

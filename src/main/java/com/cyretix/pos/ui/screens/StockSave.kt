/*
 * Saves an edited ingredient. It copies the original, so the id and any fields not listed are
 * kept. Name and unit are trimmed, stock and minimum stock are parsed from text, and the
 * whole-number cost becomes costPerUnit as a Double.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient

internal suspend fun saveEditedIngredient(
    ingredient: Ingredient,
    name: MutableState<String>,
    unit: MutableState<String>,
    stock: MutableState<String>,
    minStock: MutableState<String>,
    cost: MutableState<Long>,
) {
    App.repo.saveIngredient(
        ingredient.copy(
            name = name.value.trim(),
            unit = unit.value.trim(),
            stock = num(stock.value),
            minStock = num(minStock.value),
            costPerUnit = cost.value.toDouble(),
        ),
    )
}

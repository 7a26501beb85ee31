/*
 * Removes one ingredient from the shared repository, matched by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient

internal suspend fun deleteStockIngredient(ingredient: Ingredient) {
    App.repo.deleteIngredient(ingredient.id)
}

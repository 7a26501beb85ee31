package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.RecipeLine
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import kotlinx.coroutines.CoroutineScope

private fun newSearchState(): MutableState<String> = mutableStateOf("")

private fun searchText(state: MutableState<String>): String = state.value

/**
 * Each call queries the repo again with the current text. Nothing here caches or debounces the
 * search.
 */
private fun searchedItems(state: MutableState<String>): List<Item> =
    App.repo.items(search = searchText(state))

private fun selectedItem(state: MutableState<Item?>): Item? = state.value

/** Resep item yang dipilih, kosong bila belum ada item terpilih. */
private fun recipeOf(state: MutableState<Item?>): List<RecipeLine> =
    selectedItem(state)?.let { App.repo.recipe(it.id) } ?: emptyList()

/** Biaya resep item terpilih, 0 bila belum ada item terpilih. */
private fun selectedRecipeCost(state: MutableState<Item?>): Long =
    selectedItem(state)?.let { App.repo.recipeCost(it.id) } ?: 0L

private fun ingredientList(): List<Ingredient> = App.repo.ingredients()

private fun dialogOpen(state: MutableState<Boolean>): Boolean = state.value

/** Buka atau tutup dialog form. */
private fun setDialogFlag(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun onSearchChanged(state: MutableState<String>, text: String) = setSearchText(state, text)

private fun LazyListScope.recipeItems(
    items: State<List<Item>?>,
    selected: MutableState<Item?>,
) {
    // Compose needs unique keys in one lazy list, so two items with the same id would throw here.
    // A null list shows nothing instead of failing.
    items(
        items = items.filteredItems() ?: emptyList(),
        key = Item::id,
    ) { item ->
        GhostButton(item.name, onClick = { selected.value = item })
    }
}

private fun saveRecipeLine(scope: CoroutineScope, line: RecipeLine) =
    App.io(scope) { recipeLineSaveBlock(line) }

/** Buka dialog form bahan resep. */
private fun openForm(state: MutableState<Boolean>) = setDialogFlag(state, true)


private fun saveIngredientLine(scope: CoroutineScope, base: Item, cost: Long, state: MutableState<Boolean>) =
    App.io(scope, "HPP ${base.name} = ${Money.rp(cost)}") {
        ingredientLineSaveBlock(base, cost, state)
    }

private fun selectedIngredient(state: MutableState<Ingredient?>): Ingredient? = state.value

private fun quantityText(state: MutableState<String>): String = state.value

private fun pickingOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPickingFlag(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun closeForm(state: MutableState<Boolean>) = setDialogFlag(state, false)

private fun submitRecipeLine(
    scope: CoroutineScope,
    item: Item,
    qtyText: MutableState<String>,
    selectedMaterial: MutableState<Ingredient?>,
    showForm: MutableState<Boolean>,
) {
    // closeForm runs outside the io block, so the dialog closes without waiting on the save, and
    // its result is not checked first.
    App.io(scope) { recipeLineSubmitBlock(item, qtyText, selectedMaterial) }
    closeForm(showForm)
}

@Composable
private fun ColumnScope.formDialogBody(
    ingredient: MutableState<Ingredient?>,
    picking: MutableState<Boolean>,
    quantity: MutableState<String>,
) {
    GhostButton(selectedIngredient(ingredient)?.name ?: "Pilih bahan", onClick = { openPicker(picking) })

    Field(
        label = "Jumlah per porsi (${selectedIngredient(ingredient)?.unit ?: "-"})",
        value = quantityText(quantity),
        onValueChange = { setQuantityText(quantity, it) },
        numeric = true,
    )
}

private fun openPicker(state: MutableState<Boolean>) = setPickingFlag(state, true)

private fun closePicker(state: MutableState<Boolean>) = setPickingFlag(state, false)

private fun Ingredient.ingredientLabel(): String =
    "$name"

private fun Ingredient.ingredientStockLabel(): String =
    "stok ${Money.qty(stock)} $unit"

private fun pickIngredient(state: MutableState<Ingredient?>, ing: Ingredient) {
    // This only changes the selection. The picker stays open until closePicker is called.
    setSelectedIngredient(state, ing)
}

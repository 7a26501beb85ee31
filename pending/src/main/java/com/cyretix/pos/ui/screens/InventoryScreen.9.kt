package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Vendor
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.ConfirmDialog
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load
import kotlinx.coroutines.launch

private fun showIngredientPicker(state: MutableState<Boolean>) { state.value = true }
private fun setQtyText(state: MutableState<String>, it: String) { state.value = it }
private fun setTotal(state: MutableState<Long>, l: Long) { state.value = l }
private fun addPurchaseLine(
    list: SnapshotStateList<Repo.PurchaseLine>,
    state: MutableState<String>,
    state1: MutableState<Ingredient?>,
    state2: MutableState<Long>
) {
                            val qty = num(state.value)
                            // Requires an ingredient to be picked first; a null selection throws
                            // here instead of adding a line.
                            val ing = state1.value!!
                            // unit cost derived from the entered total; zero when no quantity is given
                            val unitCost = if (qty > 0) state2.value / qty else 0.0
                            // For example, a total of 50000 over a quantity of 4 stores a unit
                            // cost of 12500.
                            list.add(Repo.PurchaseLine(ing, qty, unitCost))
                            // Resets the inputs so the next line starts empty and cannot be added
                            // twice by mistake.
                            state1.value = null; state.value = ""; state2.value = 0
                        }
private fun setText(state: MutableState<String>, it: String) { state.value = it }
private fun vendorName(it: Vendor): String = it.name
private fun vendorPhone(it: Vendor): String = it.phone
private fun hideVendorPicker(state: MutableState<Boolean>) { state.value = false }
private fun selectVendor(state: MutableState<Vendor?>, it: Vendor) { state.value = it }
private fun ingredientName(it: Ingredient): String = it.name
private fun ingredientStockLabel(it: Ingredient): String = "stok " + Money.qty(it.stock) + " " + it.unit
private fun hideIngredientPicker(state: MutableState<Boolean>) { state.value = false }
private fun selectIngredient(state: MutableState<Ingredient?>, it: Ingredient) { state.value = it }

@Composable
private fun OpnameTab() {
    val scope = rememberCoroutineScope()
    val ingredients by load { App.repo.ingredients() }
    // Keyed by ingredient id and holding raw text, so partial or blank input survives
    // recomposition; it is lost when the screen leaves composition.
    val actual = remember { mutableStateMapOf<String, String>() }
    var confirm by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Isi hasil hitung fisik. Kosongkan bahan yang tidak dihitung.", color = C.muted, modifier = Modifier.weight(1f))
            // Enabled only when at least one ingredient has a count, so an empty opname cannot be
            // saved.
            PrimaryButton("Simpan opname", enabled = actual.values.any { it.isNotBlank() }) { confirm = true }
        }
        LazyColumn {
            // Shows no rows while ingredients are still loading; keying by id keeps each field
            // tied to its ingredient.
            items(ingredients ?: emptyList(), key = { it.id }) { ing ->
                ingredientRow(ing,
                    right = { OutlinedTextField(actual[ing.id] ?: "", { actual[ing.id] = it }, Modifier.width(120.dp), label = { Text(ing.unit) }, singleLine = true) },
                    bottom = { Text("Stok sistem: ${Money.qty(ing.stock)} ${ing.unit}", color = C.muted) })
            }
        }
    }
    if (confirm) ConfirmDialog("Simpan stok opname?", "Stok sistem akan diganti dengan hasil hitung fisik; selisih tercatat di mutasi.", "Simpan",
        onDismiss = { confirm = false }) {
        scope.launch {
            // blank entries were not counted and keep their system stock
            val counts = actual.mapNotNull { (id, value) ->
                value.takeIf { it.isNotBlank() }?.let { id to num(it) }
            }.toMap()
            App.repo.stockOpname(counts)
            // Cleared only after stockOpname returns, so a failing save keeps the entered counts
            // for a retry.
            actual.clear()
        }
    }
}

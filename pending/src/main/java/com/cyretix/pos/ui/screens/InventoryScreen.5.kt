package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.RecipeLine
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Empty
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PickDialog
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load
import kotlinx.coroutines.launch

// Recipe tab: menu search, the selected item's recipe lines, its cost and margin, and the
// add-ingredient dialog.
@Composable
private fun RecipeTab() {
    val scope = rememberCoroutineScope()
    var search by rememberSaveable { mutableStateOf("") }
    val items by load(search) { items(search = search) }
    var selected by remember { mutableStateOf<Item?>(null) }
    // Keyed on the selected id, so recipe lines and cost reload whenever another item is chosen.
    // With nothing selected they fall back to an empty list and zero.
    val recipe by load(selected?.id) { selected?.let { recipeOf(it.id) } ?: emptyList() }
    val computedCost by load(selected?.id) { selected?.let { recipeCostOf(it.id) } ?: 0L }
    val ingredients by load { ingredients() }
    var addOpen by remember { mutableStateOf(false) }

    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Field("Cari menu", search, { search = it })
            LazyColumn {
                // Keying rows by item id keeps each row's identity stable when the search results
                // change.
                items(items ?: emptyList(), key = { it.id }) { item ->
                    ItemRow(item, selected?.id == item.id) { selected = item }
                    HorizontalDivider(color = C.line)
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(
            Modifier.weight(1.2f).fillMaxHeight().verticalScroll(rememberScrollState()),
        ) {
            val sel = selected
            if (sel == null) {
                Empty("Pilih menu untuk mengatur resep")
                // With no selection, the rest of the right pane is skipped and only the
                // empty-state message is drawn.
                return@Column
            }
            Text(sel.name, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Harga jual ${Money.rp(sel.price)} · HPP tersimpan ${Money.rp(sel.cost)}",
                color = C.muted,
            )
            Spacer(Modifier.height(10.dp))
            (recipe ?: emptyList()).forEach { line ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(line.ingredientName, Modifier.weight(1f))
                    Text(
                        "${Money.qty(line.qty)} ${line.unit}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    IconButton(onClick = { scope.launch { dao.deleteRecipeLine(line.id) } }) {
                        Icon(Icons.Filled.Delete, "Hapus bahan", tint = C.danger)
                    }
                }
                HorizontalDivider(color = C.line)
            }
            // Covers both a recipe still loading (null) and one with no lines.
            if (recipe.isNullOrEmpty()) {
                Text("Belum ada resep — stok tidak dipotong untuk menu ini.", color = C.faint)
            }
            Spacer(Modifier.height(10.dp))
            // While the cost is still loading it reads as 0, which hides both the margin and the
            // "use as cost" button.
            val recipeCost = computedCost ?: 0L
            KV("HPP dari resep", Money.rp(recipeCost), true, C.brass)
            // The price guard keeps the division above from dividing by zero. A zero recipe cost
            // hides the margin line, so no meaningless 100% is shown.
            if (sel.price > 0 && recipeCost > 0) {
                // Integer percentage, truncated toward zero. For example, price 20000 and recipe
                // cost 12000 give 8000 * 100 / 20000 = 40. It goes negative when the recipe costs
                // more than the price.
                val margin = (sel.price - recipeCost) * 100 / sel.price
                KV("Margin", "$margin% · ${Money.rp(sel.price - recipeCost)}")
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton("Tambah bahan", icon = Icons.Filled.Add, onClick = { addOpen = true })
                if (recipeCost > 0) {
                    // Also replaces the local selection with a copy carrying the new cost, so the
                    // header shows it at once instead of the old stored cost.
                    GhostButton(
                        "Pakai sebagai HPP menu",
                        onClick = {
                            scope.launch { dao.updateItemCost(sel.id, recipeCost) }
                            selected = sel.copy(cost = recipeCost)
                        },
                    )
                }
            }
        }
    }

    if (addOpen) {
        selected?.let { sel ->
            var picked by remember { mutableStateOf<Ingredient?>(null) }
            var qtyText by remember { mutableStateOf("") }
            var pickerOpen by remember { mutableStateOf(false) }
            FormDialog(
                title = "Bahan untuk ${sel.name}",
                onDismiss = { addOpen = false },
                onConfirm = {
                    scope.launch {
                        // With no ingredient picked, the coroutine returns and the dialog stays
                        // open. confirmEnabled already blocks this case.
                        val ingredient = picked ?: return@launch
                        dao.upsertRecipeLine(
                            RecipeLine(
                                itemId = sel.id,
                                ingredientId = ingredient.id,
                                ingredientName = ingredient.name,
                                qty = num(qtyText),
                                unit = ingredient.unit,
                            ),
                        )
                        // The dialog closes only after the upsert has finished.
                        addOpen = false
                    }
                },
                confirmEnabled = picked != null && num(qtyText) > 0.0,
            ) {
                val chosen = picked
                if (chosen == null) {
                    OutlinedButton(onClick = { pickerOpen = true }) { Text("Pilih bahan") }
                } else {
                    OutlinedButton(onClick = { pickerOpen = true }) {
                        Text("${chosen.name} · per ${chosen.unit} ${Money.rp(chosen.cost)}")
                    }
                }
                Field("Jumlah per porsi", qtyText, { qtyText = it })
            }
            if (pickerOpen) {
                PickDialog(
                    title = "Pilih bahan",
                    items = ingredients ?: emptyList(),
                    label = { "${it.name} · stok ${Money.qty(it.stock)} ${it.unit}" },
                    detail = { "Porsi ${Money.qty(it.perServing)} ${it.unit}" },
                    onDismiss = { pickerOpen = false },
                    onPick = { picked = it },
                )
            }
        }
    }
}

package com.cyretix.pos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.ChoicePills
import com.cyretix.pos.ui.ConfirmDialog
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SecondaryButton
import com.cyretix.pos.ui.load
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

// Stock tab: a search field, an add button, the total stock value, the low-stock count,
// the ingredient list, and the dialogs for editing, deleting and adjusting an ingredient.
@Composable
private fun StockTab() {
    val scope = rememberCoroutineScope()
    var q by rememberSaveable { mutableStateOf("") }
    val list by load(q) { Repos.ingredients.searchIngredients(q) }
    var editTarget by remember { mutableStateOf<Ingredient?>(null) }
    var adjustTarget by remember { mutableStateOf<Ingredient?>(null) }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) { Field("Cari bahan", q, { q = it }) }
            Spacer(Modifier.width(10.dp))
            PrimaryButton("Bahan baru", icon = Icons.Filled.Add) { editTarget = Ingredient() }
        }
        Spacer(Modifier.height(8.dp))
        val ing = list ?: emptyList()
        Row(verticalAlignment = Alignment.Top) {
            // Negative stock counts as zero, so it never lowers the total; e.g. stock -5 at 2000
            // per unit adds 0, not -10000.
            val nilai = ing.sumOf { it.stock.coerceAtLeast(0.0) * it.costPerUnit }
            // The total is rounded to the nearest whole amount for display, e.g. 1.5 × 1333 =
            // 1999.5 shows as 2000.
            KV("Nilai stok", Money.rp(nilai.roundToLong()), strong = true, valueColor = C.brass)
        }
        val low = ing.count { it.low }
        Text(
            "$low bahan di bawah stok minimum",
            color = if (ing.any { it.low }) C.red else C.muted,
            style = MaterialTheme.typography.bodySmall
        )
        LazyColumn {
            // Rows are keyed by id so each row keeps its state when the search changes the list.
            items(ing, key = { it.id }) { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { editTarget = item }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            item.name,
                            fontWeight = FontWeight.SemiBold,
                            color = if (item.low) C.red else C.text,
                            modifier = Modifier.semantics { heading() }
                        )
                        Text(
                            "min ${Money.qty(item.minStock)} ${item.unit}",
                            style = MaterialTheme.typography.bodySmall, color = C.muted
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            "${Money.qty(item.stock)} ${item.unit}",
                            fontWeight = FontWeight.Bold,
                            color = if (item.low) C.red else C.text,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            if (item.low) "Rendah" else "OK",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = if (item.low) C.red else C.green
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    SecondaryButton("Adj.", onClick = { adjustTarget = item })
                }
            }
        }
    }

    // The fields are remembered only while this block is composed, so closing and reopening the
    // dialog reloads them from the ingredient.
    editTarget?.let { ing ->
        var name by remember { mutableStateOf(ing.name) }
        var unit by remember { mutableStateOf(ing.unit) }
        // A new ingredient (id 0) starts with an empty stock field instead of a prefilled
        // quantity; left empty, it saves as 0.0.
        var stock by remember { mutableStateOf(if (ing.id == 0L) "" else Money.qty(ing.stock)) }
        var minStock by remember { mutableStateOf(Money.qty(ing.minStock)) }
        // The cost field holds a whole number, so saving writes back the rounded cost even if it
        // was not edited, e.g. 1250.6 becomes 1251.
        var cost by remember { mutableStateOf(ing.costPerUnit.roundToLong()) }
        var deleteAsk by remember { mutableStateOf(false) }

        FormDialog(
            title = if (ing.id == 0L) "Bahan baru" else ing.name,
            onDismiss = { editTarget = null },
            onSave = {
                scope.launch {
                    // Stock fields that do not parse as numbers are saved as 0.0.
                    val saved = Repos.ingredients.save(
                        ing.copy(
                            name = name.trim(), unit = unit.trim(),
                            stock = stock.toDoubleOrNull() ?: 0.0,
                            minStock = minStock.toDoubleOrNull() ?: 0.0,
                            costPerUnit = cost.toDouble()
                        )
                    )
                    // Both repositories are invalidated so lists loaded from either pick up the
                    // change.
                    Repos.ingredients.invalidate()
                    Repos.products.invalidate()
                    // The dialog stays open on the saved record. A new ingredient now carries the
                    // id returned by save, so the delete button appears and later saves reuse that
                    // id.
                    editTarget = saved
                }
            },
            saveEnabled = name.isNotBlank() && unit.isNotBlank(),
            destructive = {
                if (ing.id != 0L) {
                    SecondaryButton("Hapus", onClick = { deleteAsk = true })
                }
            }
        ) {
            Field("Nama", name, { name = it })
            Field("Satuan (gr, ml, pcs, …)", unit, { unit = it })
            Field("Stok saat ini", stock, { stock = it }, keyboard = qtyKeyboard)
            Field("Stok minimum", minStock, { minStock = it }, keyboard = qtyKeyboard)
            MoneyField("Harga per satuan", cost, { cost = it })
        }

        if (deleteAsk) {
            ConfirmDialog(
                title = "Hapus ${ing.name}?",
                body = "Bahan juga dihapus dari semua resep.",
                confirm = "Hapus", destructive = true,
                onDismiss = { deleteAsk = false },
                onConfirm = {
                    scope.launch {
                        Repos.ingredients.delete(ing.id)
                        Repos.ingredients.invalidate()
                        Repos.products.invalidate()
                        // Clearing the edit target also removes this confirmation, because it is
                        // composed inside the edit dialog's block.
                        editTarget = null
                    }
                }
            )
        }
    }

    adjustTarget?.let { ing ->
        var delta by remember { mutableStateOf("") }
        // The default matches the first choice below, so a reason is always selected.
        var reason by remember { mutableStateOf("RUSAK") }
        var note by remember { mutableStateOf("") }
        FormDialog(
            title = "Sesuaikan ${ing.name}",
            onDismiss = { adjustTarget = null },
            onSave = {
                scope.launch {
                    val raw = num(delta.trim())
                    // The amount is entered as a positive quantity and negated here, so this
                    // dialog only ever lowers stock; e.g. 3 becomes -3.
                    Repos.ingredients.adjust(ing.id, -raw, reason, note)
                    adjustTarget = null
                }
            },
            saveEnabled = num(delta) > 0.0
        ) {
            Text("Masukkan jumlah keluar (positif).", style = MaterialTheme.typography.bodySmall, color = C.muted)
            Field("Jumlah keluar (${ing.unit})", delta, { delta = it }, keyboard = qtyKeyboard)
            ChoicePills(
                "Alasan", reason, { reason = it },
                listOf("RUSAK", "KEDALUWARSA", "WASTE", "KOREKSI_STOK"),
                label = { it.replace("_", " ") }
            )
            Field("Catatan (opsional)", note, { note = it })
        }
    }
}

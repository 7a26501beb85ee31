package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.App.io
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Vendor
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.SwitchRow
import kotlin.math.roundToLong

// ====================== PEMBELIAN & RETUR ======================
private fun num(s: String) = s.toDoubleOrNull() ?: 0.0

@Composable
fun PurchaseTab() {
    val scope = rememberCoroutineScope()
    // The period defaults to the current month and is stored as a start/end pair.
    val period = remember { mutableStateOf(PRange.Bulan.now().let { it.start to it.end }) }
    // Reading period inside derivedStateOf makes the purchase list re-query whenever the period
    // changes.
    val purchases = remember { derivedStateOf { App.repo.purchases(period.value.first, period.value.second) } }
    val vendors = remember { derivedStateOf { App.repo.vendors() } }
    val ingredients = remember { derivedStateOf { App.repo.ingredients() } }
    val formOpen = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        BrowseToolbar(period = period.value, onPeriod = { period.value = it }, label = "Transaksi") {
            GhostButton("+ Pembelian", modifier = Modifier.padding(start = 6.dp)) { formOpen.value = true }
        }
        val rows = purchases.value
        val totalVal = rows.sumOf { it.total }
        Text("${rows.size} transaksi · total ${Money.rp(totalVal)}", color = C.text2, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (rows.isEmpty()) {
                item { Text("Belum ada pembelian pada periode ini.", color = C.text2, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 8.dp)) }
            }
            // Keying rows by id keeps item identity stable when the list changes.
            items(rows, key = { it.id }) { pu ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(C.surface2).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The vendor is optional, so purchases without one show a dash.
                        val vname = pu.vendor?.name ?: "—"
                        val retBadge = if (pu.isReturn) "   [RETUR]" else ""
                        Text("$vname$retBadge",
                            color = C.text, fontSize = 13.sp)
                        if (pu.note.isNotBlank()) Text(pu.note, color = C.text2, fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(Money.rp(pu.total), color = if (pu.isReturn) C.danger else C.brass,
                            fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    // The form state is remembered inside this branch, so closing the dialog discards lines,
    // vendor and note, and reopening always starts empty.
    if (formOpen.value) {
        val lines: SnapshotStateList<Repo.PurchaseLine> = remember { mutableStateListOf() }
        val pickVendor = remember { mutableStateOf<Vendor?>(null) }
        val isReturn = remember { mutableStateOf(false) }
        val note = remember { mutableStateOf("") }
        val showVendors = remember { mutableStateOf(false) }
        val showIngs = remember { mutableStateOf(false) }
        val addIng = remember { mutableStateOf<Ingredient?>(null) }
        val addQty = remember { mutableStateOf("") }
        val addLineTotal = remember { mutableStateOf(0L) }

        fun save() {
            scope.io(if (isReturn.value) "Retur dicatat, stok berkurang" else "Pembelian dicatat, stok bertambah") {
                // The repo gets a plain copy of the state list rather than the live
                // SnapshotStateList.
                App.repo.addPurchase(lines.toList(), pickVendor.value?.id,
                    note.value.trim(), isReturn.value)
            }
            formOpen.value = false
        }

        FormDialog(
            title = if (isReturn.value) "Retur Barang ke Vendor" else "Catat Pembelian",
            onDismiss = { formOpen.value = false },
            onSave = { save() }
        ) {
            SwitchRow("Retur (barang dikembalikan)", isReturn.value) { isReturn.value = it }
            GhostButton(pickVendor.value?.name ?: "Pilih vendor (opsional)") { showVendors.value = true }

            SectionLabel("Barang")
            lines.forEachIndexed { i, l ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${l.ingredient.name} · ${Money.qty(l.qty)} ${l.ingredient.unit}", modifier = Modifier.weight(1f))
                    Text(Money.rp((l.qty * l.unitCost).roundToLong()))
                    // The index comes from the last composition. The list recomposes after each
                    // removal, so indices stay aligned.
                    IconButton(onClick = { lines.removeAt(i) }) { Icon(Icons.Filled.Delete, null, tint = C.danger, modifier = Modifier.size(16.dp)) }
                }
            }
            Panel(padding = 10.dp, color = C.surface2) {
                GhostButton(addIng.value?.name ?: "Pilih bahan") { showIngs.value = true }
                Spacer(Modifier.height(6.dp))
                // Satuan terisi otomatis (readonly); pengguna hanya isi JUMLAH + TOTAL HARGA BARIS.
                Field("Jumlah (${addIng.value?.unit ?: "-"})", addQty.value, { addQty.value = it }, decimal = true)
                Spacer(Modifier.height(6.dp))
                MoneyField("Total harga baris", addLineTotal.value, { addLineTotal.value = it })
                Spacer(Modifier.height(6.dp))
                // A line needs an ingredient and a positive quantity. A line total of 0 is allowed
                // and gives a unit cost of 0.
                PrimaryButton("Tambah baris", enabled = addIng.value != null && num(addQty.value) > 0) {
                    val ing = addIng.value ?: return@PrimaryButton
                    val q = num(addQty.value)
                    // Unit cost is derived from the entered line total, for example 30000 for a
                    // quantity of 2.5 gives 12000 per unit. The q > 0 check keeps the division
                    // from producing infinity or NaN.
                    val uc = if (q > 0) addLineTotal.value.toDouble() / q else 0.0
                    lines.add(Repo.PurchaseLine(ing, q, uc))
                    // The inputs are reset so the next line starts fresh and the same entry cannot
                    // be added twice by accident.
                    addIng.value = null; addQty.value = ""; addLineTotal.value = 0L
                }
            }

            // The total is rebuilt from qty * unitCost, so it can differ from the entered line
            // totals by floating-point error (10000 / 3 * 3 may not be exactly 10000). Rounding to
            // Long hides that for display.
            val total = lines.sumOf { it.qty * it.unitCost }
            KV("Total", Money.rp(total.roundToLong()), true, C.brass)
            Field("Catatan / no. nota", note.value, { note.value = it })
        }
        if (showVendors.value) {
            RefPicker("Pilih Vendor", vendors.value, { it.name }, optional = true, onPick = { pickVendor.value = it })
            { showVendors.value = false }
        }
        if (showIngs.value) {
            RefPicker("Pilih Bahan", ingredients.value, { it.name },
                sub = { ing -> "Stok ${Money.qty(ing.stock)} ${ing.unit}" },
                onPick = { ing -> addIng.value = ing; addQty.value = "" },
                onDismiss = { showIngs.value = false })
        }
    }
}

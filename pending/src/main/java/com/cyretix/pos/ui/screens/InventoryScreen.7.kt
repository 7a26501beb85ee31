package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Purchase
import com.cyretix.pos.data.Vendor
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PickDialog
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.RangeBar
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rangeOf

import kotlinx.coroutines.launch

/*
 * Purchase tab: date range, loaded purchase, vendor and ingredient lists,
 * the purchase total and the new-purchase form with its pick dialogs.
 */
@Composable
private fun PurchaseTab() {
    val scope = rememberCoroutineScope()
    val range = remember { mutableStateOf(rangeOf(Range.MONTH)) }
    // The range is the load key, so picking a new range in RangeBar reloads the purchases.
    val purchases = load(range.value) { DB.purchases(range.value.first, range.value.second) }
    val vendors = load { DB.vendors() }
    val ingredients = load { DB.ingredients() }
    val adding = remember { mutableStateOf(false) }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { RangeBar { range.value = it } }
            PrimaryButton("Pembelian baru", icon = Icons.Filled.Add) { adding.value = true }
        }
        // Before the first load finishes the list is empty, so the total shows zero.
        val list = purchases.value ?: emptyList()
        // Only BELI rows count toward the total; RETUR rows are listed but never subtracted. For
        // example, BELI 50,000 and RETUR 20,000 show a total of 50,000.
        val buyTotal = list.filter { it.kind == "BELI" }.sumOf { it.total }
        KV("Total pembelian", Money.rp(buyTotal), bold = true, color = C.brass)
        LazyColumn {
            // Keying rows by id keeps each row's identity when the list reloads.
            items(list, key = { it.id }) { PurchaseRow(it) }
        }
    }

    // All form state is remembered inside this branch, so closing the dialog drops it and the next
    // open starts empty.
    if (adding.value) {
        val vendor = remember { mutableStateOf<Vendor?>(null) }; val retur = remember { mutableStateOf(false) }
        val note = remember { mutableStateOf("") }; val lines = remember { mutableStateListOf<LocalLine>() }
        val pickVendor = remember { mutableStateOf(false) }; val pickIng = remember { mutableStateOf(false) }
        val oIng = remember { mutableStateOf<Ingredient?>(null) }; val oQty = remember { mutableStateOf("") }; val tCost = remember { mutableStateOf(0L) }
        val label = if (retur.value) "Retur ke vendor" else "Pembelian bahan"

        // The save runs in the background and the dialog closes at once without waiting for it.
        // lines.toList() passes a copy, because the state list is discarded when the dialog leaves
        // composition. Vendor id 0 is sent when no vendor is picked. Confirm stays disabled until
        // at least one line exists.
        FormDialog(label, { adding.value = false }, { scope.launch { DB.savePurchase(if (retur.value) "RETUR" else "BELI", vendor.value?.id ?: 0, note.value, lines.toList()) }; adding.value = false }, lines.isNotEmpty()) {
            Text("Vendor", color = C.txt2, fontSize = 11.sp)
            Button({ pickVendor.value = true }, colors = ButtonDefaults.buttonColors(containerColor = C.card),
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { Text(vendor.value?.name ?: "Pilih vendor …", color = C.white) }
            Row(verticalAlignment = Alignment.CenterVertically) { Switch(retur.value, { retur.value = it });
                Text("  Retur ke vendor", color = C.txt1, fontSize = 13.sp) }
            Field({ note.value = it }, "Catatan (opsional)", note.value)
            lines.forEach { l -> Row {
                Text("• ${l.name} · ${l.qty} @ ${Money.rp(l.unitCost)}", color = C.txt1, fontSize = 12.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton({ lines.remove(l) }) { Text("Hapus", color = C.danger) } } }
            Button({ pickIng.value = true }, colors = ButtonDefaults.buttonColors(containerColor = C.card),
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { Text(oIng.value?.name ?: "+ Tambah baris bahan", color = C.brass) }
            Row {
                Field({ oQty.value = it }, "qty satuan", oQty.value, modifier = Modifier.weight(1f), numeric = true)
                Spacer(Modifier.width(8.dp))
                // The cost is kept as a parsed Long and shown through Money.inp, so the typed text
                // is reformatted on every keystroke.
                Field({ tCost.value = Money.parse(it) }, "total harga", Money.inp(tCost.value), modifier = Modifier.weight(1f), numeric = true)
            }
        }
        // Vendors have no second line, so the detail text is empty.
        if (pickVendor.value) PickDialog("Vendor", vendors.value ?: emptyList(), { it.name }, { "" }, { pickVendor.value = false }) { vendor.value = it }
        if (pickIng.value) PickDialog("Bahan", ingredients.value ?: emptyList(), { "${it.name} (${it.unit})" }, { Money.rp(it.costPerUnit) }, { pickIng.value = false }) { oIng.value = it }
    }
}

@Composable
private fun PurchaseRow(p: Purchase) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.card).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${p.stamp}", color = C.white, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${p.kind} ${p.qty} satuan", color = C.txt2, fontSize = 11.sp)
        }
        Text(Money.rp(p.total), color = C.brass, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

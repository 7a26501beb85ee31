package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.cyretix.pos.App
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.RangeBar
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rangeOf
import kotlinx.coroutines.CoroutineScope

// Saves every non-blank opname entry as a number, then clears the entered values.
private fun saveOpname(drafts: SnapshotStateMap<String, String>, scope: CoroutineScope) {
    val items = drafts.filterValues { it.isNotBlank() }.mapValues { num(it.value) }
    App.io(scope, "Opname tersimpan (${items.size} bahan)") { opnameSave(items) }
    // The filtered map is a separate copy, so clearing the drafts here does not empty what was
    // handed to the save.
    drafts.clear()
}

/* ----------------------------- Riwayat / Laporan ----------------------------- */

@Composable
private fun MovesTab() {
    val r = remember { mutableStateOf(rangeOf(Range.WEEK)) }
    // Keyed on the selected range, so picking a new range reloads the moves.
    val moves = load(r.value) { loadMoves(r) }
    // Unlisted types fall back to the raw type string.
    val labels = mapOf(
        "BELI" to "Beli", "JUAL" to "Terjual", "REFUND" to "Refund", "RETUR" to "Retur",
        "OPNAME" to "Opname", "RUSAK" to "Rusak", "HILANG" to "Hilang",
        "PAKAI" to "Pemakaian", "TAMBAH" to "Tambah",
    )
    Column {
        RangeBar { r.value = it }
        LazyColumn {
            val movesData = moves.value ?: emptyList()
            // A null result while loading also counts as empty and shows the placeholder.
            if (movesData.isEmpty()) item {
                Empty("Belum ada pergerakan stok pada periode ini.", Icons.Default.Inventory2)
            }
            // Keys must be unique ids; Compose rejects duplicate keys in a lazy list.
            items(movesData, key = { it.id }) { m ->
                ListCard(
                    title = labels[m.type] ?: m.type,
                    right = Money.qty(m.delta),
                    sub = "${m.note} • ${fmtDate(m.atMillis)}",
                )
            }
        }
    }
}

private fun loadMoves(r: MutableState<Pair<Long, Long>>) =
    App.repo.stockMoves(null, r.value.first, r.value.second)

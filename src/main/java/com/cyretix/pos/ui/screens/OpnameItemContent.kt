/*
 * Renders one row of the stock-count list inside a lazy list: the ingredient is picked by index,
 * and its typed count comes from a snapshot map shared across rows and keyed by ingredient id.
 * Typing writes the raw text back into that map, which triggers recomposition of the row. The
 * recomposed row then shows the new difference against system stock.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C

/**
 * Baris satu bahan di daftar stok-opname: stok sistem, selisih terhadap hitungan
 * fisik, dan kolom input hitungan yang disimpan di [counts] per id bahan.
 */
internal class OpnameItemContent(
    private val items: List<Ingredient>,
    private val counts: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, so the lazy list's item count has to match this list's
        // size, or this throws.
        val bahan = items[index]
        // An id with no entry yields an empty string, so an untouched ingredient shows an empty
        // field and no difference.
        val input = counts[bahan.id.toString()].orEmpty()
        // Selisih hanya dihitung bila hitungan fisik sudah diisi
        val delta = if (input.isBlank()) null else num(input) - bahan.stock

        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(bahan.name, fontWeight = FontWeight.SemiBold)
                // A plus sign is prepended only when delta > 0: with stock 10 and a count of 12,
                // delta is 2 and gets "+". Zero and negative values get no added sign.
                val info = "sistem ${Money.qty(bahan.stock)} ${bahan.unit}" +
                    if (delta != null) " · selisih ${if (delta > 0) "+" else ""}${Money.qty(delta)}" else ""
                // Amber marks only a nonzero difference; an empty count or an exact match stays
                // muted.
                Text(
                    info,
                    color = if (delta != null && delta != 0.0) C.amber else C.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedTextField(
                value = input,
                onValueChange = remember(bahan) { { value: String -> counts[bahan.id.toString()] = value } },
                modifier = Modifier.width(130.dp),
                suffix = { Text(bahan.unit) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        HorizontalDivider(color = C.line)
    }
}

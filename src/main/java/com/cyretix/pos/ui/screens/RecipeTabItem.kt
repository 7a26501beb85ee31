/*
 * Draws one row of a lazy recipe list: the item's name and formatted price, highlighted when it
 * matches the shared selection. Tapping a row writes its item into that selection state. Any row
 * that reads the state then recomposes, so the highlight moves to the tapped row.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyretix.pos.data.Item
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C

internal class RecipeTabItem(
    private val items: List<Item>,
    private val selectedItem: MutableState<Item?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        // Matching by id, not by object equality, keeps the row highlighted when the selected item
        // is a different instance with the same id.
        val sel = selectedItem.value?.id == item.id
        // remember(item) keeps the same click lambda across recompositions until the item changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (sel) C.brick.copy(alpha = 0.15f) else C.bg)
                .clickable(onClick = remember(item) { { selectedItem.value = item } })
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(item.name, Modifier.weight(1f))
            Text(Money.rp(item.price), color = C.muted)
        }
        HorizontalDivider(color = C.line)
    }
}

/*
 * Draws one row of a lazy stock list for a given index: it looks up the ingredient, then passes it
 * with the caller-owned editing or adjusting state to two click handlers. The whole row is the
 * edit target, and the trailing button is the adjust target. A single low flag decides both the
 * warning pill and the red quantity colour.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Pill
import kotlin.math.roundToLong

/**
 * Row content for one ingredient in [StockTab]'s stock list: name, minimum stock and unit cost,
 * a low-stock pill, the current stock and an adjust button, followed by a divider.
 */
class StockItemContent(
  private val items: List<Ingredient>,
  private val editing: MutableState<Ingredient?>,
  private val adjusting: MutableState<Ingredient?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The index comes from the lazy list and must lie within items, or the lookup throws.
    val i = items[index]
    // Keyed on the ingredient, so the handler is rebuilt only when this row shows a different
    // ingredient and stays the same object across other recompositions.
    val onEdit = remember(i) { StockEditClick(i, editing) }
    Row(
      Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f)) {
        Text(i.name, fontWeight = FontWeight.SemiBold)
        // Unit cost is rounded to the nearest whole amount before formatting, so 1250.6 is shown
        // as 1251.
        Text(
          "min ${Money.qty(i.minStock)} ${i.unit} · " +
            "modal ${Money.rp(i.costPerUnit.roundToLong())}/${i.unit}",
          style = MaterialTheme.typography.bodySmall,
          color = C.muted,
        )
      }
      // The pill appears only for low items, and the stock figure below turns red on the same
      // condition.
      if (i.low) Pill("Menipis", C.red)
      Spacer(Modifier.width(10.dp))
      Text(
        "${Money.qty(i.stock)} ${i.unit}",
        fontWeight = FontWeight.Bold,
        color = if (i.low) C.red else C.ink,
      )
      // Keyed like the edit handler, so the button keeps one click object per ingredient.
      val onAdjust = remember(i) { StockAdjustClick(i, adjusting) }
      TextButton(onClick = onAdjust) { Text("Sesuaikan", color = C.brass) }
    }
    // The divider sits outside the Row, so it is drawn under every item, including the last one.
    HorizontalDivider(color = C.line)
  }
}

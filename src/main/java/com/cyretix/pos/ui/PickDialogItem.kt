/*
 * Draws one pick-list row: the item's label, an optional secondary line and a divider; tapping it
 * picks the item, then dismisses.
 */
package com.cyretix.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PickDialogItem(items: List<Any?>, index: Int, onPick: (Any?) -> Unit, onDismiss: () -> Unit, label: (Any?) -> String, sub: ((Any?) -> String?)?) {
    val item = items[index]
    // Keyed on onPick, item and onDismiss, so the click handler is reused across recompositions
    // until one of them changes.
    Column(Modifier.fillMaxWidth().clickable(
        onClick = remember(onPick, item, onDismiss) { PickDialogItemAction(onPick, item, onDismiss) }
    ).padding(4.dp, 12.dp)) {
        Text(label(item), style = MaterialTheme.typography.titleSmall)
        // A null sub function, a null result or blank text all leave out the second line.
        val s = sub?.invoke(item)?.takeIf { it.isNotBlank() }
        if (s != null) Text(s, color = C.muted, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider(color = C.line)
}

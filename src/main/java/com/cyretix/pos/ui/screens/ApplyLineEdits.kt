package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

/**
 * Save the Edit Line dialog's changes for item [line]: quantity (new rows
 * only), note (trimmed), and discount (only when positive). The caller
 * passes the dialog's live state holders.
 */
internal suspend fun applyLineEdits(
    isNewItem: Boolean,
    line: OrderItem,
    repo: Repo,
    qty: MutableIntState,
    note: MutableState<String>,
    discVal: MutableState<Long>,
    discKind: MutableIntState
) {
    // Quantity changes only for new rows; existing rows keep their quantity here.
    if (isNewItem && qty.intValue != line.qty) repo.setItemQty(line.id, qty.intValue)
    // The stored note is the trimmed text.
    if (note.value != line.note) repo.setItemNote(line.id, note.value.trim())
    // A zero or negative value skips the call, so any stored discount stays unchanged.
    if (discVal.value > 0) repo.setItemDiscount(line.id, discKind.intValue, discVal.value)
}

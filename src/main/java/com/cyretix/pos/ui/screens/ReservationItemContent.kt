/*
 * Renders one reservation of a lazy list as a clickable full-width panel that selects it for
 * editing.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.ui.Panel
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.ReservationItemContent(
    items: List<Reservation>,
    index: Int,
    editing: MutableState<Reservation?>,
    coroutineScope: CoroutineScope,
    openOrder: (Long) -> Unit,
) {
    // Index must lie within items, or this throws.
    val item = items[index]
    // Clicking writes this reservation into the caller's shared editing state.
    Panel(Modifier.fillMaxWidth().padding(vertical = 5.dp), onClick = { editing.value = item }) {
        // The row object is rebuilt on every recomposition.
        ReservationRowContent(item, coroutineScope, openOrder).run { Content() }
    }
}

/*
 * Renders the menu grid tile for the section at an index, taking its badge count from the kitchen
 * or low-stock state and sending clicks to go with that section.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Satu tile menu; Dapur dan Stok menampilkan badge dari state masing-masing, lainnya 0. */
@Composable
internal fun LazyGridItemScope.MenuGridItem(
    index: Int,
    items: List<Section>,
    go: (Section) -> Unit,
    lowState: State<Int?>,
    kitchenState: State<Int?>,
) {
    val tile = items[index]
    // A null state value, and any other section, falls back to a badge of 0.
    val badge = when (tile) {
        Section.KITCHEN -> kitchenState.value
        Section.INVENTORY -> lowState.value
        else -> null
    } ?: 0
    ModuleTile(
        label = tile.label, icon = tile.icon, tone = tile.color, badgeCount = badge,
        onClick = { go(tile) },
    )
}

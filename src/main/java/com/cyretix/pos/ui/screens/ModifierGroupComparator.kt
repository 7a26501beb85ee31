package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Item
import com.cyretix.pos.data.ModifierGroup

// Order groups by their position in the item's own modifier group list.
internal class ModifierGroupComparator(private val item: Item) : Comparator<ModifierGroup> {
    /**
     * Ids missing from item.modifierGroups get index -1, so they sort before all listed groups.
     */
    override fun compare(a: ModifierGroup, b: ModifierGroup): Int = compareValues(
        item.modifierGroups.indexOf(a.id),
        item.modifierGroups.indexOf(b.id)
    )
}

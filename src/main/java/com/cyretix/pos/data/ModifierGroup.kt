/*
 * Immutable value giving a group's name, minSel, maxSel and sort, with data-class copy and
 * equality.
 */
package com.cyretix.pos.data

data class ModifierGroup(val id: Long, val name: String, val minSel: Int, val maxSel: Int, val sort: Int)

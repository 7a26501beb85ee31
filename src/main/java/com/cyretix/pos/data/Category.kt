/*
 * Immutable category record with color, sort order and optional printer id.
 */
package com.cyretix.pos.data

data class Category(
    val id: Long,
    val name: String,
    val color: String,
    val sort: Int,
    val printerId: Long?,
    val active: Boolean,
)

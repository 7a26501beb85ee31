package com.cyretix.pos.data

/**
 * Both owners are nullable and nothing here enforces that exactly one of them is set.
 */
data class RecipeLine(
    val id: Long,
    val itemId: Long?,           // resep milik menu
    val modifierId: Long?,       // resep milik modifier
    val ingredientId: Long,
    val ingredientName: String,
    val unit: String,
    val qty: Double
)

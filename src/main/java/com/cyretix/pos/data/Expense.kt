package com.cyretix.pos.data

/**
 * A plain value holder; the constructor checks no amount or field.
 */
data class Expense(
    val id: Long,
    val category: String, val name: String,                  // what was bought
    val amount: Long, val at: Long, val staff: String, val note: String,
    val fromDrawer: Boolean,        // paid out of the cash drawer
)

/*
 * Immutable cash-movement record; shiftId may be null when no shift applies.
 */
package com.cyretix.pos.data

data class CashMove(
    val id: Long,
    val shiftId: Long?,
    val kind: String,
    val amount: Long,
    val note: String,
    val at: Long,
    val staff: String,
)

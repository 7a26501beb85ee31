package com.cyretix.pos.data

/** ===== One cash-drawer shift ===== */
data class Shift(val id: Long, val openedAt: Long, val closedAt: Long?,
                 val openedBy: String, val closedBy: String, val openingCash: Long,
                 val cashSales: Long, val cashIn: Long, val cashOut: Long,
                 val expected: Long, val counted: Long, val diff: Long, val note: String)

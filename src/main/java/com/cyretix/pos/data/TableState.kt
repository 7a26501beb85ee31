package com.cyretix.pos.data

/** A table, and whether open orders are on it right now. */
data class TableState(val table: DiningTable, val orderId: Long?, val total: Long, val guests: Int,
                      val openedAt: Long?, val hasUnsent: Boolean, val reservedAt: Long?, val waiter: String = "")

package com.cyretix.pos.data

/** Ein Tisch plus ob gerade offene Bestellungen auf ihm liegen */
data class TableState(val table: DiningTable, val orderId: Long?, val total: Long, val guests: Int,
                      val openedAt: Long?, val hasUnsent: Boolean, val reservedAt: Long?, val waiter: String = "")

package com.cyretix.pos.data

/** Satu baris pembayaran. */
data class Payment(
    val id: Long,
    val orderId: Long,
    val methodId: Long?,
    val methodName: String,     // snapshot
    val methodType: Int,
    val amount: Long,           // nominal yang menutup tagihan
    val tendered: Long,         // uang diterima
    val change: Long,           // kembalian
    val at: Long,
    val cashier: String,
)

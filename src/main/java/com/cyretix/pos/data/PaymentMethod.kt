package com.cyretix.pos.data

/** Metode pembayaran. */
data class PaymentMethod(
    val id: Long,
    val name: String,
    val type: Int,              // PayType
    val openDrawer: Boolean,    // buka laci kas
    val active: Boolean,
    val sort: Int,
)

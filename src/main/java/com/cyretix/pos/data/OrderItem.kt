package com.cyretix.pos.data

/** Satu baris item dalam order. */
data class OrderItem(
    val id: Long,
    val orderId: Long,
    val itemId: Long?,
    val name: String,
    val category: String,
    val price: Long,          // harga dasar satuan
    val cost: Long,           // HPP satuan saat penjualan (snapshot)
    val qty: Int,
    val mods: List<ChosenMod>,
    val modTotal: Long,       // total harga modifier satuan
    val note: String,
    val discAmt: Long,
    val discountable: Boolean,
    val status: Int,          // 9 = void
    val voidReason: String,
    val printerId: Long?,
    val staff: String,
    val createdAt: Long,
) {
    /** Total baris; 0 bila item di-void. */
    val lineTotal: Long get() = if (status == ItemStatus.VOID) 0L else (price + modTotal) * qty - discAmt
}

package com.cyretix.pos.data

/**
 * Perbarui info non-item pada pesanan (jumlah tamu, catatan, nama tab, alamat,
 * kontak pelanggan, biaya antar) lalu hitung ulang pesanan dalam satu transaksi.
 * Nilai null berarti tidak diubah.
 */
class UpdateOrderInfoTx(
    private val guests: Int?,
    private val note: String?,
    private val tabName: String?,
    private val address: String?,
    private val phone: String?,
    private val name: String?,
    private val deliveryFee: Long?,
    private val repo: Repo,
    private val orderId: Long
) : () -> Any? {
    override fun invoke(): Any? {
        val v = cv()
        // Only null leaves a field unchanged. An empty string is written.
        guests?.let { v["guests"] = it }
        note?.let { v["note"] = it }
        tabName?.let { v["tab_name"] = it }
        address?.let { v["address"] = it }
        phone?.let { v["customer_phone"] = it }
        name?.let { v["customer_name"] = it }
        deliveryFee?.let { v["delivery_fee"] = it }
        // No update is issued when every field is null.
        if (v.isNotEmpty()) repo.db.update("orders", v, "id=?", arrayOf(orderId.toString()))
        // The recalc runs even when nothing changed, so totals are always refreshed.
        repo.recalc(orderId)
        return Unit
    }
}

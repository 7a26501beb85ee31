package com.cyretix.pos.data

/** Reservasi / booking meja. Status: 0=Dipesan 1=Datang 2=Batal 3=TidakDatang. */
data class Reservation(
    val id: Long, val name: String, val phone: String, val guests: Int,
    val tableId: Long?, val tableName: String, val at: Long, val note: String, val dp: Long, val status: Int
) {
    /**
     * Indexed by the status code, so the order must stay 0–3.
     */
    companion object { val STATUS = listOf("Dipesan", "Datang", "Batal", "Tidak datang") }
}

package com.cyretix.pos.data

// Profil perusahaan / pengaturan toko.
data class Company(
    val name: String,
    val address: String,
    val phone: String,
    val footer: String,
    val taxName: String,
    val taxRate: Double,
    val taxIncluded: Boolean,
    val serviceRate: Double,
    val serviceDineInOnly: Boolean,
    val roundingUnit: Long,
    val roundingMode: Int,
    val deliveryFee: Long,
    val receiptPrinterId: Long?,
    val autoPrintReceipt: Boolean,
    val autoKitchen: Boolean,
    val requireShift: Boolean,
    val autoBackup: Boolean
)

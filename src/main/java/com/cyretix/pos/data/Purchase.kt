package com.cyretix.pos.data

/**
 * total is a Long, so only whole amounts fit and fractions are dropped.
 */
data class Purchase(
    val id: Long,
    val vendorName: String,    // nama pemasok
    val at: Long,
    val total: Long,           // total nilai belanja
    val note: String,
    val staff: String,
    val kind: String
)

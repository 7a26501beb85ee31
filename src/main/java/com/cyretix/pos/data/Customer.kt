package com.cyretix.pos.data

// Data pelanggan.
data class Customer(
    val id: Long, val name: String, val phone: String, val address: String, val note: String,
    val memberTypeId: Long?, val points: Long, val deposit: Long, val totalSpent: Long, val visits: Int
)

package com.cyretix.pos.data

/** ===== Stock move ===== */
data class StockMove(val id: Long, val ingredientId: Long, val ingredientName: String,
                     val unit: String, val kind: String, val qty: Double,
                     val unitCost: Double, val ref: String, val note: String,
                     val at: Long, val staff: String)

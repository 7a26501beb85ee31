package com.cyretix.pos.data

/** ===== A named group of tables ===== */
data class TableGroup(val id: Long, val name: String, val sort: Int)

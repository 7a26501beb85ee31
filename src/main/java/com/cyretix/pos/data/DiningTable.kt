package com.cyretix.pos.data

// ============================================================
// ENTITAS
// ============================================================

data class DiningTable(val id: Long, val groupId: Long?, val name: String, val seats: Int, val sort: Int)

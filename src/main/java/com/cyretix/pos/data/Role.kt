package com.cyretix.pos.data

/** Role pengguna. */
enum class Role(val label: String) { OWNER("Owner"), KASIR("Kasir"), PELAYAN("Pelayan"), DAPUR("Dapur") }

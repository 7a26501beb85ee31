package com.cyretix.pos.net

/**
 * Identitas + status server POS.
 */
data class ServerInfo(
    val name: String,       // nama server
    val pkg: String,        // nama paket
    val activated: Boolean, // sudah diaktivasi
    val trialDaysLeft: Int, // sisa hari trial
    val maxDevices: Int,    // batas perangkat sesuai paket
)

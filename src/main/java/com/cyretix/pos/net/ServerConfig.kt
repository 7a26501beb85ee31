package com.cyretix.pos.net

/** Konfigurasi ringkas server. */
data class ServerConfig(
    val name: String,
    val pairCode: String,
    val maxDevices: Int,
    val pkg: String,
    val usable: Boolean,
    val trialDaysLeft: Int,
    val activated: Boolean
)

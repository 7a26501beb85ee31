package com.cyretix.pos.data

/**
 * kind and conn are plain strings, so compare them against the PrinterKind and PrinterConn
 * constants.
 */
data class Printer(
    val id: Long,
    val name: String,
    val kind: String,          // STRUK / DAPUR / BAR
    val conn: String,          // BLUETOOTH / LAN
    val address: String,       // MAC bluetooth atau IP LAN
    val port: Int,
    val width: Int,
    val copies: Int,
    val openDrawer: Boolean,
    val active: Boolean,
    val device: String = ""    // nama device Android
)

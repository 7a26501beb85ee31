/*
 * Three roles a device can take on the LAN, each with a display label.
 */
package com.cyretix.pos.net

enum class NetMode(val label: String) {
    STANDALONE("Mandiri"),
    SERVER("Server (perangkat utama)"),
    TERMINAL("Terminal (tersambung ke server)")
}

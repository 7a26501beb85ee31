/*
 * Constant connection types, the same strings Printer.conn holds: BLUETOOTH or LAN.
 */
package com.cyretix.pos.data

object PrinterConn {
    const val BT = "BLUETOOTH"; const val LAN = "LAN"
}

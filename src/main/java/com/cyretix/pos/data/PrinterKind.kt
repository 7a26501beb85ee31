/*
 * Constant printer roles, the same strings Printer.kind holds: STRUK, DAPUR, BAR.
 */
package com.cyretix.pos.data

object PrinterKind {
    const val RECEIPT = "STRUK"; const val KITCHEN = "DAPUR"; const val BAR = "BAR"
}

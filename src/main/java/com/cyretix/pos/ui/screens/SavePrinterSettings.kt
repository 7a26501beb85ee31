/*
 * Turns printer form state into a saved printer record. For a receipt printer, it also fills in
 * the default receipt printer setting when none is stored. Fields not on the form keep their
 * values from the initial printer through copy.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterKind

// Simpan data printer. Kalau jenisnya "STRUK" dan belum ada printer struk utama,
// tetapkan otomatis sebagai printer utama.
fun savePrinterSettings(
    initial: Printer,
    nameState: MutableState<String>,
    kindState: MutableState<String>,
    connState: MutableState<String>,
    addrState: MutableState<String>,
    portState: MutableState<String>,
    widthState: MutableIntState,
    copiesState: MutableIntState,
    drawerState: MutableState<Boolean>,
    activeState: MutableState<Boolean>,
    restrictState: MutableState<Boolean>,
) {
    // Port text that is not a whole number, such as an empty field or "91a0", falls back to 9100.
    // Restricting ties the printer to this device's code. The id returned here is what the setting
    // below records.
    val id = App.repo.savePrinter(initial.copy(
        name = nameState.value.trim(), kind = kindState.value, conn = connState.value,
        address = addrState.value.trim(), port = portState.value.toIntOrNull() ?: 9100,
        width = widthState.intValue, copies = copiesState.intValue,
        openDrawer = drawerState.value, active = activeState.value,
        device = if (restrictState.value) App.deviceCode else ""))
    // The setting is filled only when blank, so an existing default receipt printer is never
    // replaced. The check uses the form's kind value.
    if (kindState.value == PrinterKind.RECEIPT && App.repo.setting("receipt_printer_id").isBlank())
        App.repo.setSetting("receipt_printer_id", id.toString())
}

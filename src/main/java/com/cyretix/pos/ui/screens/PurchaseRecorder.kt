/*
 * Sends the purchase form's current line items, vendor, note and return flag to the repository in
 * one call.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Vendor

/**
 * Mencatat belanja (atau retur) dari baris pembelian, pemasok, dan catatan
 * yang sedang diisi lewat `App.repo.recordPurchase(...)`.
 */
internal class PurchaseRecorder(
    private val lines: SnapshotStateList<Repo.PurchaseLine>,
    private val vendor: MutableState<Vendor?>,
    private val note: MutableState<String>,
    private val retur: MutableState<Boolean>,
) {
    fun record() {
        // The note is trimmed of surrounding whitespace; the staff member comes from App.
        App.repo.recordPurchase(vendor.value, lines.toList(), note.value.trim(), App.staff, retur.value)
    }
}

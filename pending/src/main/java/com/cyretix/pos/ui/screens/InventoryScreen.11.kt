package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.ui.Field

// Input fields of the vendor form dialog, each bound to its own state.
@Composable
internal fun ColumnScope.VendorFormFields(nameState: MutableState<String>, contactState: MutableState<String>, phoneState: MutableState<String>, addressState: MutableState<String>) {
    // Each value is read during composition, so writing the state from the callback recomposes
    // this field with the new text. The text is stored exactly as typed, with no trimming or
    // checks.
    Field("Nama vendor", vendorName(nameState), { setVendorName(nameState, it) })
    Field("Kontak", vendorContact(contactState), { setVendorContact(contactState, it) })
    Field("No. HP", vendorPhone(phoneState), { setVendorPhone(phoneState, it) }, number = true)
    Field("Alamat", vendorAddress(addressState), { setVendorAddress(addressState, it) })
}

/**
 * These helpers only read or replace value. The caller owns each state and must keep it across
 * recompositions.
 */
private fun vendorName(state: MutableState<String>): String = state.value
private fun setVendorName(state: MutableState<String>, it: String) { state.value = it }
private fun vendorContact(state: MutableState<String>): String = state.value
private fun setVendorContact(state: MutableState<String>, it: String) { state.value = it }
private fun vendorPhone(state: MutableState<String>): String = state.value
private fun setVendorPhone(state: MutableState<String>, it: String) { state.value = it }
private fun vendorAddress(state: MutableState<String>): String = state.value
private fun setVendorAddress(state: MutableState<String>, it: String) { state.value = it }

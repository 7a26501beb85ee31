/*
 * Packs a vendor and its editor's four text states into a suspend callback that saves the edited
 * vendor through the app-wide repository.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Vendor

/** Save handler for [VendorTab]'s editor: stores the vendor with the trimmed field values. */
internal class SaveVendorAction(
  private val vendor: Vendor,
  private val name: MutableState<String>,
  private val contact: MutableState<String>,
  private val phone: MutableState<String>,
  private val address: MutableState<String>,
) : suspend () -> Unit {
  /**
   * The states are read only when this runs, so any edits made after the action was built are the
   * ones saved.
   */
  override suspend fun invoke() {
    App.repo.saveVendor(
      vendor.copy(
        name = name.value.trim(),
        contact = contact.value.trim(),
        phone = phone.value.trim(),
        address = address.value.trim(),
      ),
    )
  }
}

package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Vendor

/** Delete handler for a vendor in [VendorTab]. */
internal class DeleteVendorAction(private val vendor: Vendor) : suspend () -> Unit {
  override suspend fun invoke() {
    // Only the id is used, so other fields of the passed vendor don't matter.
    App.repo.deleteVendor(vendor.id)
  }
}

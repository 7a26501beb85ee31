package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Vendor

/** Per-index content-type provider for vendor rows. */
class VendorTabItemContentType(
  private val contentType: (Vendor) -> Any?,
  private val items: List<Vendor>,
) : (Int) -> Any? {
  /**
   * The index must be within items, or this throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Vendor

/** Per-index key for vendor rows, taken from the item at that index. */
class VendorTabKey(
  private val key: (Vendor) -> Any,
  private val items: List<Vendor>,
) : (Int) -> Any {
  /**
   * Keys must be unique across the list, because Compose lazy lists reject duplicate keys.
   */
  override fun invoke(index: Int): Any = key(items[index])
}

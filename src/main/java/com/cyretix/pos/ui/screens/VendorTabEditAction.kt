package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Vendor

/** Row click handler in [VendorTab]: marks the row's vendor as the one being edited. */
private class VendorTabEditAction(
  private val vendor: Vendor,
  private val editing: MutableState<Vendor?>,
) : () -> Unit {
  /**
   * This replaces any vendor already being edited, so the last click wins.
   */
  override fun invoke() { editing.value = vendor }
}

/*
 * Adds one tappable row per vendor to a lazy list, showing the name in bold over a muted line of
 * its non-blank contact, phone and address. The caller's MutableState holds the selection, and a
 * tap writes the tapped vendor into it.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Vendor
import com.cyretix.pos.ui.C

// One row per vendor; tapping a row opens it for editing.
internal fun LazyListScope.vendorItems(items: List<Vendor>, editingState: MutableState<Vendor?>) {
    // Delegating to the caller's state means each tap updates that shared holder, so any code
    // reading it recomposes.
    var editing by editingState
    // An empty list adds no rows and no dividers.
    items(items) { vendor ->
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { editing = vendor }
                .padding(vertical = 10.dp)
        ) {
            // Below the name, with phone blank the detail line reads contact · address; with all
            // three blank an empty line still renders.
            Text(vendor.name, fontWeight = FontWeight.SemiBold)
            // Contact details, leaving out blank fields
            Text(
                listOf(vendor.contact, vendor.phone, vendor.address)
                    .filter { it.isNotBlank() }
                    .joinToString(" \u00b7 "),
                color = C.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The divider follows every row, including the last.
        HorizontalDivider(color = C.line)
    }
}

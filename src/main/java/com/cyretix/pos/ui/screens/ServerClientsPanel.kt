/*
 * Fills a Column with one row for this device's code, then one divider-separated row for each
 * entry in App.serverClients, showing its name, address and connection start time.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.cyretix.pos.App
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.KV

// Shows this server device and every terminal currently connected to it.
internal val serverClientsPanelContent: @Composable ColumnScope.() -> Unit = {
    KV("Perangkat ini (Server)", App.deviceCode, true)
    App.serverClients.forEach { c ->
        HorizontalDivider(color = C.line)
        KV("${c.name} · ${c.address}", "sejak ${Fmt.time(c.since)}")
    }
    if (App.serverClients.isEmpty()) {
        // This shows only when the list is empty, and it appears under the own-device row, which
        // is always drawn.
        Text("Belum ada terminal tersambung.", color = C.muted)
    }
}

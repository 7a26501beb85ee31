/*
 * Serves terminal-mode devices that get their licence from a central server. terminalStatus
 * connects once through App.remote and turns the reply into a License.Status. TerminalOffline is
 * the screen for when that connection cannot be made, and its two buttons hand control back
 * through caller callbacks to retry or switch to standalone mode.
 */
package com.cyretix.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.license.License
import com.cyretix.pos.license.Pkg
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.screens.RyPosLogo

/** Sambung sekali; kalau berhasil baca lisensi dari pusat. */
internal fun terminalStatus(): License.Status {
    // App.remote must be non-null or the !! throws. Any connection failure propagates as an
    // exception, so callers must catch it to show the offline screen.
    val info = App.remote!!.connect() // lempar kalau tak terjangkau
    // A package label that matches no Pkg entry falls back to BASIC.
    val pkg = Pkg.entries.firstOrNull { it.label == info.pkg } ?: Pkg.BASIC
    // An activated licence reports 99 days. Otherwise trial days are clamped to at least 1, so 0
    // or -3 becomes 1. Clock tampering is always reported false on this path.
    return License.Status(
        App.deviceCode, info.activated,
        if (info.activated) 99 else info.trialDaysLeft.coerceAtLeast(1),
        clockTampered = false, pkg = pkg
    )
}

@Composable
internal fun TerminalOffline(msg: String, onRetry: () -> Unit, onStandalone: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        RyPosLogo(size = 64.dp)
        Spacer(Modifier.padding(8.dp))
        Text("Belum tersambung ke Server", style = MaterialTheme.typography.headlineSmall)
        Text(msg, color = C.muted, modifier = Modifier.padding(vertical = 8.dp))
        PrimaryButton("Coba lagi", color = C.indigo, onClick = onRetry)
        Spacer(Modifier.padding(4.dp))
        GhostButton("Pakai mode Mandiri", onClick = onStandalone)
    }
}

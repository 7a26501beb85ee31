/*
 * Builds the network settings screen, where a device chooses to work alone, to hold the data as
 * the Server, or to act as a Terminal of a Server. NetworkPage loads the saved NetConfig and draws
 * one row per NetMode. A tapped row is held as a pending mode, which opens a confirmation or
 * connect dialog; those dialogs call App.switchMode or switchToServer. ServerPanel shows the
 * addresses, port and pairing code that terminals need. ConnectDialog collects the host and code,
 * and passes its MutableState holders to suspend helpers that update them from coroutines.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.net.Protocol
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.ConfirmDialog
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.SectionLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NetworkPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key here, so the stored config is read only when this page first composes;
    // later recompositions reuse the same object.
    val cfg = remember { NetConfig.load(context) }
    val license = App.license
    // A missing license or package counts as one device, which leaves only Standalone selectable.
    val devices = license?.pkg?.devices ?: 1
    val multi = devices > 1
    // Holds the mode whose row was tapped; null means no dialog is open, and a non-null value
    // drives the when block at the end of the page.
    var confirm by remember { mutableStateOf<NetMode?>(null) }

    Column(Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Sambungkan HP pelayan, tablet dapur, dan HP owner ke satu perangkat Server lewat WiFi restoran. Tidak perlu internet: semua data tersimpan di perangkat Server.",
            color = C.muted
        )

        if (!multi) {
            Panel(color = C.yellow.copy(alpha = 0.25f)) {
                Text("Paket ${license?.pkg?.label ?: "Basic"} hanya untuk 1 perangkat.", fontWeight = FontWeight.Bold)
                Text("Upgrade ke Pro (3 perangkat) atau Premium (6 perangkat) untuk memakai jaringan.", color = C.ink)
            }
        }

        SectionLabel("Peran perangkat ini")
        for (m in NetMode.entries) {
            val desc = when (m) {
                NetMode.STANDALONE -> "Semua data hanya di perangkat ini."
                NetMode.SERVER -> "Perangkat utama (tablet kasir / PC). Simpan semua data; perangkat lain tersambung ke sini."
                NetMode.TERMINAL -> "HP pelayan / tablet dapur / HP owner. Data dibaca & ditulis ke perangkat Server."
            }
            // A mode is selectable when it is Standalone, when the package allows more than one
            // device, or when it is already the current mode. Example: a Basic package with 1
            // device on Standalone greys out Server and Terminal, but a device already set to
            // Server keeps that row enabled.
            val enabled = m == NetMode.STANDALONE || multi || cfg.mode == m
            // The current mode is drawn as selected but is not clickable, so tapping it never
            // reopens its own dialog.
            val changeable = enabled && cfg.mode != m
            Row(
                Modifier.fillMaxWidth()
                    .border(1.dp, if (cfg.mode == m) C.indigo else C.line)
                    .background(C.surface)
                    .clickable(enabled = changeable) { confirm = m }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio button checks the same enabled-and-not-current rule as the row's
                // clickable, so both tap targets behave alike.
                RadioButton(selected = cfg.mode == m, onClick = { if (enabled && cfg.mode != m) confirm = m }, enabled = enabled)
                Column(Modifier.weight(1f)) {
                    Text(m.label, color = if (enabled) C.ink else C.faint, fontWeight = FontWeight.Bold)
                    Text(desc, color = C.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Standalone has no extra panel; only Server and Terminal show details below the rows.
        when (cfg.mode) {
            NetMode.SERVER -> ServerPanel()
            NetMode.TERMINAL -> {
                SectionLabel("Tersambung ke")
                KV("Server", "${cfg.serverName} (${cfg.host})", mono = true)
                // Online state and error text come from App.netOnline and App.netError and are
                // read each time this page composes.
                KV("Status", if (App.netOnline) "Tersambung" else "Terputus", valueColor = if (App.netOnline) C.green else C.red)
                App.netError?.let { Text(it, color = C.red, style = MaterialTheme.typography.bodySmall) }
            }
            else -> {}
        }
    }

    // Each non-null pending mode opens its own dialog, and every onDismiss sets the pending mode
    // back to null.
    when (confirm) {
        null -> {}
        NetMode.STANDALONE -> ConfirmDialog(
            "Kembali ke mode Mandiri?",
            if (cfg.mode == NetMode.TERMINAL) "Perangkat ini berhenti memakai data Server dan kembali memakai data lokalnya sendiri."
            else "Perangkat lain tidak bisa tersambung lagi ke perangkat ini.",
            confirm = "Ya, Mandiri",
            onDismiss = { confirm = null },
            onConfirm = {
                App.switchMode(context, cfg.copy(mode = NetMode.STANDALONE))
            }
        )
        NetMode.SERVER -> ConfirmDialog(
            "Jadikan perangkat ini Server?",
            "Perangkat ini akan menyimpan data untuk semua perangkat di restoran. Biarkan tetap menyala dan tersambung ke WiFi selama jam buka.",
            confirm = "Jadikan Server",
            onDismiss = { confirm = null },
            onConfirm = { scope.launch { switchToServer(context, cfg) } }
        )
        NetMode.TERMINAL -> ConnectDialog(
            onDismiss = { confirm = null },
            onConnected = { host, pin, name ->
                App.switchMode(context, NetConfig(NetMode.TERMINAL, host, Protocol.PORT, pin, name))
            }
        )
    }
}

@Composable
private fun ServerPanel() {
    val scope = rememberCoroutineScope()
    // The state holder itself is kept so that refreshPairCode can write a new code into it. It
    // starts empty, so the code text is blank until the first load finishes.
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    // LaunchedEffect(Unit) runs once when the panel enters composition. The code is fetched on the
    // IO dispatcher and then assigned back in the effect's coroutine.
    LaunchedEffect(Unit) { pin = withContext(Dispatchers.IO) { pairCodeForPanel() } }
    val license = App.license
    val devices = license?.pkg?.devices ?: 1
    SectionLabel("Server aktif")
    Panel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Alamat untuk terminal", color = C.muted, style = MaterialTheme.typography.bodySmall)
                // Read on every recomposition; an empty list shows the no-WiFi message, and
                // several addresses are joined with "atau".
                val addrs = Net.localAddresses()
                Text(
                    if (addrs.isEmpty()) "Belum tersambung WiFi" else addrs.joinToString("  atau  "),
                    fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                Text("Port ${Protocol.PORT}", color = C.muted, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("Kode pairing", color = C.muted, style = MaterialTheme.typography.bodySmall)
                Text(pin, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = C.indigo)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill(if (App.serverRunning) "Berjalan" else "Belum berjalan", if (App.serverRunning) C.green else C.red)
            // The +1 counts the Server device itself. With 2 connected clients on a 3-device
            // package, the pill reads 3/3.
            Pill("${App.serverClients.size + 1}/$devices perangkat · paket ${license?.pkg?.label ?: "-"}", C.blue)
        }
        Spacer(Modifier.height(8.dp))
        GhostButton("Buat kode pairing baru") {
            // refreshPairCode gets the holder, not the current string, so the new code appears in
            // the Text above without any other wiring.
            scope.launch { refreshPairCode(pinState) }
        }
        Text(
            "Kode baru tidak memutus perangkat yang sudah tersambung; perangkat baru wajib memakai kode baru.",
            color = C.muted, style = MaterialTheme.typography.bodySmall
        )
    }

    SectionLabel("Perangkat tersambung")
    // The list of connected devices is drawn by the serverClientsPanelContent lambda, which is
    // passed as the Panel's content.
    Panel(Modifier.fillMaxWidth(), content = serverClientsPanelContent)
}

@Composable
private fun ConnectDialog(onDismiss: () -> Unit, onConnected: (host: String, pin: String, name: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val hostState = remember { mutableStateOf("") }
    val pinState = remember { mutableStateOf("") }
    // Discovered servers are kept as (name, ip) pairs, in that order, to match the destructuring
    // in the list below.
    val foundState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val searchingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val connectingState = remember { mutableStateOf(false) }
    var host by hostState
    var pin by pinState
    var searched by remember { mutableStateOf(false) }
    // Results stay hidden until a search has started, so the not-found message cannot appear
    // before the first tap.
    val found = foundState.value.takeIf { searched }
    var searching by searchingState
    val error by errorState
    val connecting by connectingState

    FormDialog(
        title = "Sambungkan ke Server",
        onDismiss = onDismiss, onConfirm = {
            connectingState.value = true; errorState.value = null
            // The host is trimmed both for pairing and for the saved config, so the stored address
            // is the one that was paired with; a failure keeps the dialog open with its error.
            scope.launch { completeConnect(hostState, pinState, connectingState, onConnected, errorState) }
        },
        confirmEnabled = host.isNotBlank() && pin.length == 6 && !connecting,
        confirmLabel = if (connecting) "Menyambung…" else "Sambungkan"
    ) {
        Text("Pastikan perangkat ini dan perangkat Server memakai WiFi yang sama.", color = C.muted)
        GhostButton(if (searching) "Mencari…" else "Cari server otomatis") {
            // searched is set before launching, so the result area appears as soon as the search
            // begins. runDiscovery receives the list and searching holders so it can update them
            // from its coroutine.
            searching = true; searched = true
            scope.launch { runDiscovery(foundState, searchingState) }
        }
        found?.let { list ->
            if (list.isEmpty()) Text("Server tidak ditemukan. Ketik alamat IP yang tampil di perangkat Server.", color = C.amber)
            for ((name, ip) in list) {
                // Tapping a found server copies its IP into the host field, and the row whose IP
                // equals the host gets the indigo border.
                Row(
                    Modifier.fillMaxWidth().border(1.dp, if (host == ip) C.indigo else C.line)
                        .clickable { host = ip }.padding(10.dp), verticalAlignment = Alignment.Top
                ) { Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); Text(ip, color = C.muted) }
            }
        }
        Field("Alamat IP server", host, { host = it }, singleLine = true, placeholder = "192.168.1.20")
        // Non-digits are dropped and the input is cut at six characters. Pasting "12-34 567" keeps
        // "123456", which meets the six-digit length that confirmEnabled requires.
        Field("Kode pairing (6 angka)", pin, { pin = it.filter(Char::isDigit).take(6) }, singleLine = true)
        // The error shown here comes from errorState, which onConfirm clears before each new
        // connect attempt.
        error?.let { Text(it, color = C.red) }
    }
}

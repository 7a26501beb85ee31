/*
 * Renders the license activation and upgrade card, choosing its headline, explanation and controls
 * from a License.Status and the locked flag. Typed keys are kept in local state and passed to
 * onActivate, whose Boolean result decides whether an inline error appears. The device code from
 * the status is shown, can be copied, and is attached to the purchase page address. When unlocked,
 * the screen can be left through onContinue; when locked, the optional onBackup action is the only
 * choice offered besides activation.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.license.License
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.PrimaryButton

/**
 * Layar aktivasi/upgrade lisensi. Tampil dua mode:
 *  - [locked] = false: ada tombol "Tutup" / "Lanjut pakai trial".
 *  - [locked] = true  : terkunci penuh; hanya aktivasi yang bisa dilanjutkan + opsi backup.
 */
@Composable
fun LicenseScreen(
    status: License.Status,
    locked: Boolean,
    onActivate: (String) -> Boolean,
    onContinue: () -> Unit,
    onBackup: (() -> Unit)? = null,
) {
    // Clipboard and URI handler are read from composition locals here because the click lambdas
    // below run outside composable scope and cannot read them.
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    // Both values survive recomposition through remember; error stays null until an activation
    // fails, and any edit to the key clears it again.
    var keyInput by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().background(C.bg), contentAlignment = Alignment.Center) {
        // Modifier order matters: the first padding is an outer margin outside the background and
        // border, and the second is spacing inside the card. widthIn caps the card at 560dp on
        // wide screens, and verticalScroll keeps the content reachable on short ones.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .background(C.surface)
                .border(1.dp, C.line)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RyPosLogo(size = 56.dp)
            Spacer(Modifier.height(12.dp))

            // Branches are checked in order, so an activated status wins over clock tampering. For
            // example, daysLeft 3 with no tampering shows three days left, while daysLeft 0 falls
            // through to the expired text. The colour follows status.usable, separately from the
            // chosen branch.
            Text(
                when {
                    status.activated -> "RyPOS ${status.pkg.label} aktif"
                    status.clockTampered -> "Jam perangkat tidak sesuai"
                    status.daysLeft > 0 -> "Masa trial: sisa ${status.daysLeft} hari"
                    else -> "Masa trial 7 hari sudah habis"
                },
                style = MaterialTheme.typography.headlineSmall,
                color = if (status.usable) C.ink else C.red,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // The body text uses the same precedence, but both trial cases share the last branch.
            Text(
                when {
                    status.activated ->
                        "Lisensi ${status.pkg.label} untuk perangkat ini, hingga ${status.pkg.devices} perangkat terhubung. Terima kasih sudah membeli RyPOS."
                    status.clockTampered ->
                        "Tanggal/jam perangkat mundur dari pemakaian terakhir. Perbaiki jam perangkat, atau aktifkan lisensi."
                    else ->
                        "Masukkan kode lisensi untuk memakai RyPOS tanpa batas waktu. Semua data restoran tetap aman."
                },
                color = C.muted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(18.dp))

            // Kode perangkat — yang dikirim pembeli saat memesan lisensi.
            Text("KODE PERANGKAT", style = MaterialTheme.typography.labelSmall, color = C.muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // SelectionContainer lets the user select the code by hand as well as through the
                // copy button.
                SelectionContainer {
                    Text(status.deviceCode, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 24.sp, color = C.indigo)
                }
            }
            Text("Kirim kode ini saat membeli lisensi.", color = C.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            // Tombol beli — menuju landing page beserta kode perangkat.
            val landing = "https://vendor.example/pos/#beli"
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("Salin kode", icon = Icons.Filled.ContentCopy, onClick = { clipboard.setText(AnnotatedString(status.deviceCode)) })
                // The label switches to upgrade once the license is activated. The click inserts
                // the device code as a query parameter just before the fragment marker, so the
                // anchor stays at the end. runCatching discards any exception from openUri, so a
                // failure to open leaves the screen unchanged.
                PrimaryButton(
                    if (status.activated) "Upgrade paket" else "Beli · mulai Rp 1.599.000",
                    icon = Icons.Filled.ShoppingCart,
                    color = C.payGreen,
                    onClick = {
                        runCatching { uriHandler.openUri(landing.replace("#beli", "?perangkat=${status.deviceCode}#beli")) }
                    },
                )
            }

            // Key entry appears only before activation; activated users get only the upgrade
            // button above.
            if (!status.activated) {
                Spacer(Modifier.height(20.dp))
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = { keyInput = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kode lisensi (XXXX-XXXX-XXXX-XXXX)") },
                    minLines = 3,
                    isError = error != null,
                    supportingText = { error?.let { Text(it, color = C.red) } },
                )
                Spacer(Modifier.height(8.dp))
                // The button is disabled while the input is blank or whitespace, so onActivate is
                // never called with such text.
                PrimaryButton(
                    "Aktifkan",
                    icon = Icons.Filled.VerifiedUser,
                    enabled = keyInput.isNotBlank(),
                    color = C.indigo,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (!onActivate(keyInput)) {
                            // A false result from onActivate shows this message with the device
                            // code. A true result changes nothing here, so any move away from this
                            // screen has to come from the caller through a new status or locked
                            // value.
                            error = "Kode tidak cocok untuk perangkat ${status.deviceCode}. Periksa lagi salinannya."
                        }
                    },
                )
            }

            Spacer(Modifier.height(12.dp))
            // An unlocked screen always gets an exit through onContinue, labelled by activation
            // state. A locked screen without onBackup has no button here at all, which leaves
            // activation as the only way forward.
            if (!locked) {
                GhostButton(
                    if (status.activated) "Tutup" else "Lanjut pakai trial",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onContinue,
                )
            } else if (onBackup != null) {
                GhostButton("Simpan backup data", modifier = Modifier.fillMaxWidth(), onClick = onBackup)
            }

            Spacer(Modifier.height(10.dp))
            // Static support contact line, shown in every mode.
            Text(
                "Bantuan: WhatsApp 0800-0000-0000 · info@vendor.example",
                color = C.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

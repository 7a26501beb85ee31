package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.cyretix.pos.App
import com.cyretix.pos.data.Vendor
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load

// ═════════════════════════════════════════════════════════════════════════
//  VENDOR TAB
// ═════════════════════════════════════════════════════════════════════════
@Composable
private fun VendorTab() {
    val scope = rememberCoroutineScope()
    val vendors = load { App.repo.vendors() }
    var editing by remember { mutableStateOf<Vendor?>(null) }

    Column {
        PrimaryButton("Vendor baru", icon = Icons.Filled.Add) {
            // An id of 0 marks an unsaved vendor; the dialog title and the presence of the delete
            // button both check for it.
            editing = Vendor(id = 0L, name = "", contact = "", phone = "", address = "")
        }
        LazyColumn {
            // A null result is treated as an empty list, so the empty state also shows while
            // vendors is null.
            val list = vendors ?: emptyList()
            if (list.isEmpty()) item { EmptyState("Belum ada vendor", Icons.Filled.LocalShipping) }
            items(list, key = { it.id }) { v ->
                TextButton(onClick = { editing = v }) { Text(v.name) }
            }
        }
    }

    editing?.let { v ->
        var name by remember { mutableStateOf(v.name) }
        var contact by remember { mutableStateOf(v.contact) }
        var phone by remember { mutableStateOf(v.phone) }
        var address by remember { mutableStateOf(v.address) }
        FormDialog(
            title = if (v.id == 0L) "Vendor baru" else v.name,
            onDismiss = { editing = null },
            onConfirm = {
                App.io(scope, "Disimpan") {
                    // Only a positive returned id counts as saved and is logged.
                    val id = App.repo.saveVendor(v.copy(name = name, contact = contact, phone = phone, address = address))
                    if (id > 0) AppState.log("Vendor", "Tambah/ubah ${name.ifBlank { v.id.toString() }}")
                }
                editing = null
            },
            confirmEnabled = name.isNotBlank(),
            extra = {
                if (v.id != 0L) TextButton(onClick = {
                    App.io(scope) {
                        App.repo.deleteVendor(v.id)
                        // This logs the stored name, not any unsaved edit typed into the dialog.
                        AppState.log("Vendor", "Hapus ${v.name}", hapus = true)
                    }
                    editing = null
                }) { Text("Hapus", color = Danger) }
            }
        ) {
            AppInput(name, { name = it }, "Nama vendor")
            AppInput(contact, { contact = it }, "Kontak / PIC")
            AppInput(phone, { phone = it }, "Telepon")
            AppInput(address, { address = it }, "Alamat")
        }
    }
}

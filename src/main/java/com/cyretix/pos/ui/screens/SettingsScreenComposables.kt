package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.cyretix.pos.ui.C

// Fixed icon and button labels shared by the settings screen.
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
}

/**
 * The RowScope receiver lets these lambdas be passed straight into slots that take RowScope
 * content, such as a TextButton body. Because they are top-level vals, each is created once, and
 * the same instance is handed over on every recomposition.
 */
internal val deleteAction346: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction419: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction509: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deletePhotoAction519: @Composable RowScope.() -> Unit = { Text("Hapus foto", color = C.red) }

internal val addOptionAction565: @Composable RowScope.() -> Unit = { Text("+ Opsi", color = C.brass) }

internal val deleteAction582: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction593: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val addManyAction614: @Composable RowScope.() -> Unit = { Text("+ Banyak", color = C.muted) }

internal val addTableAction615: @Composable RowScope.() -> Unit = { Text("+ Meja", color = C.brass) }

internal val deleteAction627: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction635: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction745: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction797: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteAction849: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val deleteFaintAction869: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.faint) }

internal val addAction872: @Composable RowScope.() -> Unit = { Text("+ Tambah", color = C.brass) }

internal val deleteFaintAction887: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.faint) }

internal val addCategoryAction890: @Composable RowScope.() -> Unit = { Text("+ Tambah kategori", color = C.brass) }

internal val restoreAction939: @Composable RowScope.() -> Unit = {
    Text("Pulihkan", color = C.brass)
}

/*
 * Defines top-level composable lambdas for the settings screen's back icon and its text-button
 * labels. Each label takes a RowScope receiver, so it fits the content slot of Material3 buttons
 * directly. Colors come from C: brass for the add options, one add label and restore, red or faint
 * for delete labels, and muted for the bulk table add. Because these are top-level vals, each
 * lambda is built once and the same instance is passed on every recomposition.
 */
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
 * The RowScope receiver lets the Text be laid out as a row child inside the button content.
 */
internal val printerDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val categoryDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val itemDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val photoDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus foto", color = C.red) }

internal val addOptionLabel: @Composable RowScope.() -> Unit = { Text("+ Opsi", color = C.brass) }

internal val modifierGroupDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val modifierDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

/**
 * Uses C.muted, unlike the brass of the other add labels.
 */
internal val addManyTablesLabel: @Composable RowScope.() -> Unit = { Text("+ Banyak", color = C.muted) }

internal val addTableLabel: @Composable RowScope.() -> Unit = { Text("+ Meja", color = C.brass) }

internal val tableGroupDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val tableDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val memberTypeDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val paymentMethodDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

internal val discountDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.red) }

/**
 * Uses C.faint, as does the expense category delete label; every other delete label here uses
 * C.red.
 */
internal val noteDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.faint) }

internal val addNoteLabel: @Composable RowScope.() -> Unit = { Text("+ Tambah", color = C.brass) }

internal val expenseCategoryDeleteLabel: @Composable RowScope.() -> Unit = { Text("Hapus", color = C.faint) }

internal val addExpenseCategoryLabel: @Composable RowScope.() -> Unit = { Text("+ Tambah kategori", color = C.brass) }

internal val restoreLabel: @Composable RowScope.() -> Unit = {
    Text("Pulihkan", color = C.brass)
}

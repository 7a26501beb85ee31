/*
 * Defines reusable composable lambdas for the operations screens: empty-state messages for lazy
 * lists, text labels for the close, delete and today buttons, back and forward day icons, and a
 * spacer for the end of a grid. The type of each val carries the receiver scope of the slot it
 * fills (LazyItemScope, LazyGridItemScope, RowScope or none), so it can be passed straight in as
 * item or button content without wrapping.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Empty

/**
 * Placed as a grid item, it leaves 24.dp of blank space below the rows before it.
 */
internal val gridBottomSpacer: @Composable LazyGridItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
internal val emptyTransactionsItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Tidak ada transaksi pada rentang ini")
}
internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Tutup", color = C.muted)
}
internal val emptyExpensesItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Belum ada pengeluaran")
}
internal val expenseDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Hapus", color = C.faint)
}
/**
 * AutoMirrored icons flip in right-to-left layouts, and contentDescription is the text that
 * accessibility services read out.
 */
internal val previousDayIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kemarin")
}
internal val nextDayIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Besok")
}
internal val todayButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Hari ini", color = C.brass)
}
internal val emptyReservationsItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Tidak ada reservasi di hari ini")
}
internal val reservationDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Hapus", color = C.red)
}
internal val emptyAttendanceItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Belum ada absensi. Karyawan bisa absen dari layar PIN.")
}
internal val attendanceDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Hapus", color = C.faint)
}

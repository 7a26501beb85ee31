/*
 * Defines the app's main navigation sections as an enum, where each entry pairs a display label
 * and icon with an accent color from C, an optional Perm and an optional licensed Feature. The
 * floor flag and feature default to false and null, so only the entries that set them differ from
 * that. Declaration order fixes each entry's ordinal and the order of entries, so moving an entry
 * changes both.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.ui.graphics.vector.ImageVector

import com.cyretix.pos.data.Perm
import com.cyretix.pos.license.Feature
import com.cyretix.pos.ui.C

/** Cabang menu utama. */
enum class Section(
    val label: String, val icon: ImageVector, val perm: Perm?,
    val color: androidx.compose.ui.graphics.Color,
    val floor: Boolean = false, val feature: Feature? = null
) {
    /**
     * The five entries from here through UNPAID are the only ones with floor = true, and all five
     * require Perm.ORDER.
     */
    TABLES("Meja", Icons.Filled.EventSeat, Perm.ORDER, C.teal, floor = true),
    TAKEAWAY("Take away", Icons.Filled.ShoppingBag, Perm.ORDER, C.lightGreen, floor = true),
    TAB("Tab / Bar", Icons.Filled.LocalBar, Perm.ORDER, C.lime, floor = true),
    /**
     * DELIVERY is the only floor entry that also names a Feature.
     */
    DELIVERY("Delivery", Icons.Filled.DeliveryDining, Perm.ORDER, C.sky, floor = true, feature = Feature.DELIVERY),
    UNPAID("Belum bayar", Icons.Filled.PendingActions, Perm.ORDER, C.yellow, floor = true),
    /**
     * MENU is the only entry whose perm is null.
     */
    MENU("Menu", Icons.Filled.MoreVert, null, C.indigo),
    /**
     * HOME shares Perm.REPORT with REPORTS and ATTENDANCE, so all three carry the same permission.
     */
    HOME("Beranda", Icons.Filled.Home, Perm.REPORT, C.indigo),
    KITCHEN("Dapur", Icons.Filled.SoupKitchen, Perm.KDS, C.deepOrange),
    RECEIPTS("Riwayat struk", Icons.AutoMirrored.Filled.ReceiptLong, Perm.PAYMENT, C.teal),
    CASH("Kas & Shift", Icons.Filled.PointOfSale, Perm.CASH_SHIFT, C.payGreen),
    /**
     * Six entries name a Feature: DELIVERY, EXPENSES, CUSTOMERS, RESERVATIONS, INVENTORY and
     * ATTENDANCE.
     */
    EXPENSES("Pengeluaran", Icons.Filled.Payments, Perm.EXPENSE, C.pink, feature = Feature.EXPENSE),
    CUSTOMERS("Pelanggan & Member", Icons.Filled.People, Perm.CUSTOMER, C.purple, feature = Feature.MEMBER),
    RESERVATIONS("Reservasi", Icons.Filled.RestaurantMenu, Perm.RESERVATION, C.sky, feature = Feature.RESERVATION),
    INVENTORY("Inventori", Icons.Filled.Inventory2, Perm.INVENTORY, C.orange, feature = Feature.INVENTORY),
    REPORTS("Laporan", Icons.Filled.BarChart, Perm.REPORT, C.catBlue),
    ATTENDANCE("Absensi", Icons.Filled.Schedule, Perm.REPORT, C.lightGreen, feature = Feature.ATTENDANCE),
    /**
     * SETTINGS is the only entry whose color is built inline instead of taken from C.
     */
    SETTINGS("Pengaturan", Icons.Filled.Settings, Perm.SETTINGS, androidx.compose.ui.graphics.Color(0xFF546E7A))
}

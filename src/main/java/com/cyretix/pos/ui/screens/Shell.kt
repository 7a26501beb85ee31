/*
 * Builds the main POS screen: a saveable current Section decides which section composable fills
 * the screen, and floor sections also get a top function bar. The bar and the module grid list
 * only sections that pass allowed(), which checks each section's permission and feature on App.
 * Navigation flows back up through the go callbacks, which only reassign the section state, and
 * both the system Back and localBack return to the home section. The Menu section shows a grid of
 * the remaining modules, then a logout tile and app info, with badge counts loaded from App.repo.
 */
package com.cyretix.pos.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.BuildConfig
import com.cyretix.pos.R
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Role
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.isLarge
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.localBack
import kotlinx.coroutines.launch

/**
 * A section is usable only if both gates pass; a null perm or a null feature leaves that gate
 * open. Example: perm null but a feature App.has rejects gives false.
 */
private fun allowed(s: Section) = (s.perm == null || App.can(s.perm)) && (s.feature == null || App.has(s.feature))

/** Main screen: the function bar for floor sections above, the selected section below.
 *  Back returns to the home section (tables, or the menu when tables are not allowed). */
@Composable
fun Shell(openOrder: (Long) -> Unit, openPay: (Long) -> Unit, logout: () -> Unit, start: Section? = null) {
    // kitchen staff start on the kitchen screen
    val initial = if (App.user?.role == Role.DAPUR) Section.KITCHEN else if (allowed(Section.TABLES)) Section.TABLES else Section.MENU
    // rememberSaveable keeps the choice across configuration changes, and an explicit start wins
    // over the role-based default.
    var section by rememberSaveable { mutableStateOf(start ?: initial) }
    // Home is recomputed on each composition and matches the non-kitchen default, so kitchen staff
    // who leave the kitchen screen go back to tables or the menu, not the kitchen.
    val home = if (allowed(Section.TABLES)) Section.TABLES else Section.MENU
    // The handler is composed only away from home, so at home the system Back is left to whatever
    // handles it outside this screen.
    if (section != home) BackHandler { section = home }
    // Sections read localBack: null at home means there is no back action to offer; elsewhere it
    // is a lambda that returns home, the same as the system Back.
    CompositionLocalProvider(localBack provides (if (section == home) null else { { section = home } })) {
        Column(Modifier.fillMaxSize()) {
            // Only floor sections show the bar; pressing a button just reassigns section.
            if (section.floor) FunctionBar(section) { section = it }
            // weight(1f) gives the section all the height left under the bar, or the full height
            // when no bar is shown.
            Box(Modifier.weight(1f)) {
                // Each Section entry has a branch here; the callbacks passed down are how a
                // section opens an order, a payment, logout or another section.
                when (section) {
                    Section.TABLES -> TablesSection(openOrder)
                    Section.TAKEAWAY -> QuickSection(OrderType.TAKEAWAY, openOrder)
                    Section.TAB -> QuickSection(OrderType.TAB, openOrder)
                    Section.DELIVERY -> DeliverySection(openOrder)
                    Section.UNPAID -> UnpaidSection(openOrder, openPay)
                    // The grid lists only allowed sections, so its choice is taken as is.
                    Section.MENU -> MenuGrid(logout) { section = it }
                    // Requests from the home section are ignored for sections that fail allowed().
                    Section.HOME -> HomeSection(openOrder) { if (allowed(it)) section = it }
                    Section.KITCHEN -> KitchenSection()
                    Section.RECEIPTS -> ReceiptsSection(openOrder)
                    Section.CASH -> CashSection()
                    Section.EXPENSES -> ExpensesSection()
                    Section.CUSTOMERS -> CustomersSection()
                    Section.RESERVATIONS -> ReservationsSection(openOrder)
                    Section.INVENTORY -> InventorySection()
                    Section.REPORTS -> ReportsSection()
                    Section.ATTENDANCE -> AttendanceSection()
                    Section.SETTINGS -> SettingsSection()
                }
            }
        }
    }
}

/** Aras atas (top function bar): the allowed floor sections plus the drawer button; on phones the
 *  buttons wrap into rows of three. The Menu button at the right end opens the module grid. */
@Composable
private fun FunctionBar(current: Section, go: (Section) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wide = isWide()
    // Until load yields a value queued is null, and the badge below counts it as 0, which hides
    // it.
    val queued by load { App.repo.kitchenQueue().size }   // kitchen queue count, shown as a badge on the Menu button
    // Buttons follow Section declaration order.
    val primary = Section.entries.filter { it.floor && allowed(it) }
    // Used only by the wide layout; each button takes an equal share of the row through the
    // weighted modifier passed in.
    val buttons: @Composable (Modifier) -> Unit = { m ->
        primary.forEach { s ->
            BarButton(s.label, s.icon, s.color, s == current, m) { go(s) }
        }
        if (App.can(Perm.OPEN_DRAWER)) BarButton("Laci", Icons.Filled.LockOpen, C.deepOrange, false, m) {
            // The drawer action runs in a coroutine on the bar's scope, so the click handler
            // returns at once.
            scope.launch { openDrawerButton(scope, context) }
        }
    }
    // The bar is 56dp high in a single row when wide; on phones the 96dp is split equally among
    // the wrapped rows, e.g. 5 buttons give two rows of 48dp.
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (wide) 56.dp else 96.dp)
            .background(C.dark),
        verticalAlignment = Alignment.Top,
    ) {
        // The Menu stub after this block is a fixed 64dp wide, so the section buttons share only
        // the width to its left.
        if (wide) Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
            buttons(Modifier.weight(1f))
        } else {
            // telefon: Column of Rows — buttons wrap into rows of three
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // The phone layout rebuilds the buttons as data so they can be chunked; the drawer
                // entry is appended last, and only with OPEN_DRAWER.
                val all: List<Pair<Triple<String, ImageVector, Color>, () -> Unit>> =
                    primary.map { s -> Triple(s.label, s.icon, s.color) to { go(s) } } +
                        if (App.can(Perm.OPEN_DRAWER)) listOf(Triple("Laci", Icons.Filled.LockOpen, C.deepOrange) to {
                            scope.launch { openDrawerButton(scope, context) }
                        }) else emptyList()
                // Example: 7 buttons give rows of 3, 3 and 1; the last row gets two spacers so its
                // button keeps a third of the width.
                all.chunked(3).forEach { rowSlots ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                        rowSlots.forEach { (slot, action) ->
                            val (label, icon, color) = slot
                            // Selection is found by matching the label back to primary, so the
                            // drawer button is marked selected only if a section shares its label,
                            // and with duplicate labels the first match decides.
                            BarButton(label, icon, color, primary.firstOrNull { it.label == slot.first } == current, Modifier.weight(1f), action)
                        }
                        // pad last partial row with invisible spacers so all cells fill equal width
                        repeat(3 - rowSlots.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // A missing count becomes 0, so no badge is drawn.
        val badge = queued ?: 0
        // Menu button: indigo, fixed right stub, ⋮ icon + badge
        Box(
            Modifier.width(64.dp).fillMaxHeight().background(C.indigo)
                .clickable { go(Section.MENU) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.MoreVert, "Menu", tint = Color.White)
            // The badge appears only for a positive count.
            if (badge > 0) Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .background(C.yellow)
                    .padding(horizontal = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text("$badge", color = C.on(C.yellow), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * One bar cell in the section's color. The label row takes the height left above a 4dp underline,
 * which is drawn in the content color when selected and in the background color otherwise, so the
 * cell height is the same either way. Selection also raises the label from SemiBold to ExtraBold.
 */
@Composable
private fun BarButton(label: String, icon: ImageVector, color: Color, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val on = C.on(color)
    Column(
        modifier.fillMaxHeight().background(color).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = on, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // One line with an ellipsis keeps long labels from growing the fixed-height bar.
            Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold, color = on, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().height(4.dp).background(if (selected) on else color))
    }
}

/** Grid penuh modul sekunder. Dibuka oleh butang Menu. */
@Composable
private fun MenuGrid(logout: () -> Unit, go: (Section) -> Unit) {
    // Both counts are loaded when the grid is composed and handed to each item for its badge.
    val menuLowStock = load { App.repo.lowStock().size }
    val kitchenQueue = load { App.repo.kitchenQueue().size }
    // Floor sections live in the function bar and MENU is this grid itself, so both are left out.
    val sections = Section.entries.filter { !it.floor && it != Section.MENU && allowed(it) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        PageHeader("Menu", "${com.cyretix.pos.App.staff} · ${com.cyretix.pos.App.user?.role?.label.orEmpty()}")
        // Adaptive columns fit as many cells of at least 200dp (large screens) or 150dp as the
        // width allows.
        LazyVerticalGrid(GridCells.Adaptive(if (isLarge()) 200.dp else 150.dp), Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Module tiles come first in Section order, followed by the logout tile and then the
            // app info.
            items(sections.size, key = MenuGridItemKey({ it.name }, sections)) { MenuGridItem(it, sections, go, menuLowStock, kitchenQueue) }
            // A badge count of 0 means the logout tile never shows a badge.
            item { ModuleTile("Keluar", Icons.AutoMirrored.Filled.Logout, C.dark2, 0, logout) }
            item { AppInfo() }
        }
    }
}

/**
 * Tile shared by the grid: at least 110dp high, the same minimum as AppInfo. The count badge sits
 * top-right and appears only when the count is positive.
 */
@Composable
internal fun ModuleTile(label: String, icon: ImageVector, tone: Color, badgeCount: Int, onClick: () -> Unit) {
    val on = C.on(tone)
    Box(
        Modifier.fillMaxWidth().heightIn(min = 110.dp).background(tone).clickable(onClick = onClick).padding(14.dp),
    ) {
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, tint = on, modifier = Modifier.size(36.dp))
            Spacer(Modifier.height(8.dp))
            Text(label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = on, textAlign = TextAlign.Center)
        }
        if (badgeCount > 0) Box(Modifier.align(Alignment.TopEnd).background(C.dark).padding(horizontal = 8.dp, vertical = 2.dp)) {
            Text("$badgeCount", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
}

/** The app's name and version, after the modules. */
@Composable
private fun AppInfo() {
    Column(Modifier.fillMaxWidth().heightIn(min = 110.dp).padding(14.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        RyPosLogo(size = 36.dp)
        Text(LocalContext.current.getString(R.string.app_name), fontWeight = FontWeight.Bold, color = C.ink)
        // Shows the build's version name with its version code in parentheses.
        Text("Versi ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = C.muted, style = MaterialTheme.typography.bodySmall)
    }
}

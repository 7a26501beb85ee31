/*
 * Front-of-house screens: the dining-room table grid, quick take-away and tab orders, unpaid
 * bills, and deliveries. Each screen reads its list through load from App.repo. The list is empty
 * until the first result arrives, and it reloads when the screen's filter key changes or App.tick
 * moves. Taps either navigate through the openOrder and openPay callbacks passed in by the caller,
 * or open a dialog whose confirm launches a repository write in the screen's coroutine scope.
 * OrderCards and OrderCard draw the order grid shared by the quick, unpaid and delivery screens,
 * and TableTile draws one table. Each dialog is shown while a remembered state holds a value, and
 * is hidden by clearing that state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.LocalContext
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.DeliveryStatus
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Perm
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.Panel
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.TableState
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.ChoiceRow
import com.cyretix.pos.ui.Empty
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Minutes after which an occupied table shows as overdue. */
private const val OVERDUE_MINUTES = 90

/** The dining room: table areas and their tables; a free table is seated, an occupied one opens its order. */
@Composable
fun TablesSection(openOrder: (Long) -> Unit) {
    // This scope belongs to the composition, so seating work launched from the dialog is cancelled
    // if the section leaves the screen.
    val scope = rememberCoroutineScope()
    // A null group means no area filter, and the "Semua" chip sets it back to null. The choice is
    // kept with rememberSaveable.
    var group by rememberSaveable { mutableStateOf<Long?>(null) }
    // Has no keys, so the area list reloads only when App.tick moves.
    val groups by load { App.repo.tableGroups() }
    // Keyed on the selected group, so switching area chips reloads the tables for that area.
    val states by load(group) { App.repo.tableStates(group) }
    // Held as a MutableState object rather than a delegated var, so the same holder can be passed
    // to the grid tiles and to seatTable, which read and clear it.
    val seating = remember { mutableStateOf<TableState?>(null) }
    val list = states.orEmpty()
    // Taken once per composition, so elapsed times and overdue colours refresh only when the
    // section recomposes, for example after a reload.
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        ChoiceRow {
            Choice("Semua", group == null) { group = null }
            groups.orEmpty().forEach { g -> Choice(g.name, group == g.id) { group = g.id } }
        }
        // Builds the per-tile content once from the current list, time, navigation callback and
        // seating holder. The grid below calls it by index.
        val tile = TablesSectionGridItem(list, now, openOrder, seating)
        LazyVerticalGrid(GridCells.Adaptive(130.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tiles are keyed by table id, so each one keeps its identity when the list is
            // reordered or reloaded.
            items(list.size, key = GridItemKey({ (it as TableState).table.id }, list)) { tile(this, it) }
        }
    }
    // The dialog is shown while a table is waiting to be seated. The guest count is reset for each
    // table to its seat count capped at 2 and raised to at least 1: 6 seats give 2, and 0 seats
    // give 1.
    seating.value?.let { t ->
        val guests = remember(t) { mutableIntStateOf(t.table.seats.coerceAtMost(2).coerceAtLeast(1)) }
        // Dismissing clears seating. Confirming launches seatTable with the current guest count
        // and the seating holder.
        FormDialog("Meja ${t.table.name}", onDismiss = { seating.value = null },
            onConfirm = { scope.launch { seatTable(openOrder, t, guests, seating) } }, confirmLabel = "Buka order") {
            Text("Jumlah tamu", color = C.muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The minus button stops at 1, so the guest count never reaches zero.
                IconButton({ if (guests.intValue > 1) guests.intValue-- }) { Icon(Icons.Filled.Remove, "Kurangi tamu") }
                Text("${guests.intValue}", style = MaterialTheme.typography.headlineSmall)
                IconButton({ guests.intValue++ }) { Icon(Icons.Filled.Add, "Tambah tamu") }
            }
        }
    }
}

/** One table: free, occupied with its guests, amount and time, or overdue. */
@Composable
internal fun TableTile(t: TableState, now: Long, onClick: () -> Unit) {
    // Whole minutes since the table was opened, for example 95 for a table opened 95½ minutes ago.
    // It is null when openedAt is null.
    val minutes = t.openedAt?.let { (now - it) / 60_000 }
    // A table with no order is always fresh, whatever its times. An occupied table turns overdue
    // at 90 minutes (90 is overdue, 89 is not), and a missing open time counts as 0.
    val color = when {
        t.orderId == null -> C.fresh
        (minutes ?: 0) >= OVERDUE_MINUTES -> C.overdue
        else -> C.occupied
    }
    // Text colour is derived from the tile colour so it stays readable on all three states.
    val on = C.on(color)
    Column(Modifier.fillMaxWidth().heightIn(min = 100.dp).background(color, RoundedCornerShape(10.dp))
        .clickable(onClick = onClick).padding(10.dp)) {
        Text(t.table.name, color = on, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // A free table shows its seats and any reservation time. An occupied one shows guests,
        // elapsed time, total and an unsent marker.
        if (t.orderId == null) {
            Text("Kosong · ${t.table.seats} kursi", color = on)
            t.reservedAt?.let { Text("Reservasi ${Fmt.time(it)}", color = on, fontWeight = FontWeight.Bold) }
        } else {
            Text("${t.guests} tamu · ${Fmt.duration(minutes ?: 0)}", color = on)
            Text(Money.rp(t.total), color = on, fontWeight = FontWeight.Bold)
            if (t.hasUnsent) Text("Belum dikirim", color = on, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Take away or tab: the open orders of [type] as cards, and a new one with a name or label. */
@Composable
fun QuickSection(type: OrderType, openOrder: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on type, so the take-away and tab screens each load only their own open orders.
    val orders by load(type) { App.repo.openOrders(type) }
    var creating by remember { mutableStateOf(false) }
    val list = orders.orEmpty()
    Column(Modifier.fillMaxSize()) {
        // The subtitle counts only the orders loaded so far. It shows 0 while the first load runs.
        PageHeader(type.label, "${list.size} order terbuka") {
            PrimaryButton("Order baru", icon = Icons.Filled.Add) { creating = true }
        }
        // Passes no selection, so no card is highlighted, and tapping a card opens that order.
        OrderCards(list, null, { openOrder(it.id) })
    }
    if (creating) {
        // Remembered inside the creating branch, so the name starts empty each time the dialog
        // opens.
        var name by remember { mutableStateOf("") }
        FormDialog(if (type == OrderType.TAB) "Tab baru" else "Take away baru", onDismiss = { creating = false },
            onConfirm = {
                scope.launch {
                    // The order is created on the IO dispatcher with the trimmed name, for example
                    // "  Meja A  " becomes "Meja A". Its id is returned for navigation.
                    val id = withContext(Dispatchers.IO) { createQuickOrder(type, name.trim()) }
                    creating = false
                    // Bumped after the insert and before navigating, so load-backed lists pick up
                    // the new order.
                    App.bump()
                    openOrder(id)
                }
            },
            confirmEnabled = type != OrderType.TAB || name.isNotBlank(), confirmLabel = "Buat") {
            // The confirm rule above needs a non-blank name only for TAB. A take-away order can be
            // created with an empty name, as this label says.
            Field(if (type == OrderType.TAB) "Nama tab / label" else "Nama pelanggan (boleh kosong)", name, { name = it })
        }
    }
}

/** Open orders as a grid of cards; [extra] adds to each card. */
@Composable
internal fun OrderCards(list: List<Order>, selectedId: Long?, onClick: (Order) -> Unit, extra: @Composable (Order) -> Unit = {}) {
    // An empty list shows the notice and returns before any grid is created.
    if (list.isEmpty()) { Empty("Tidak ada order terbuka"); return }
    // One timestamp for all cards in this composition, so every card measures its age against the
    // same moment.
    val card = CardGridItemContent(list, System.currentTimeMillis(), selectedId, onClick, extra)
    // Adaptive columns at least 220 dp wide: as many as fit, and never fewer than one.
    LazyVerticalGrid(GridCells.Adaptive(220.dp), Modifier.padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cards are keyed by order id, so each one keeps its identity across reloads.
        items(list.size, key = GridItemKey({ (it as Order).id }, list)) { card(this, it) }
    }
}

/** One open order: its title, number, age, staff and amount. */
@Composable
internal fun OrderCard(o: Order, now: Long, selected: Boolean, onClick: () -> Unit, extra: @Composable () -> Unit) {
    // A selected card gets a 2 dp C.brick border. Others get a 1 dp C.line border.
    Column(Modifier.fillMaxWidth().background(C.surface, RoundedCornerShape(10.dp))
        .border(if (selected) 2.dp else 1.dp, if (selected) C.brick else C.line, RoundedCornerShape(10.dp))
        .clickable(onClick = onClick).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(o.title, Modifier.weight(1f), fontWeight = FontWeight.Bold, color = C.ink)
            Text(o.number, color = C.muted, style = MaterialTheme.typography.labelSmall)
        }
        // Age in whole minutes since creation, for example 125 for an order created just over two
        // hours ago, followed by the staff name.
        Text("${Fmt.duration((now - o.createdAt) / 60_000)} · ${o.waiter}", color = C.muted, style = MaterialTheme.typography.bodySmall)
        Text(Money.rp(o.total), color = C.brass, fontWeight = FontWeight.Bold)
        // Caller content is drawn last, below the amount.
        extra()
    }
}

/** The open bills of every type, with a detail that prints the bill, voids it or goes to payment. */
@Composable
fun UnpaidSection(openOrder: (Long) -> Unit, openPay: (Long) -> Unit) {
    // The current context is captured during composition for the print call launched below.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Has no keys, so the bill list reloads only when App.tick moves.
    val orders by load { App.repo.openOrders() }
    // Holds an id rather than an Order, so the detail always shows the freshly loaded copy.
    var selected by remember { mutableStateOf<Long?>(null) }
    var voiding by remember { mutableStateOf(false) }
    val list = orders.orEmpty()
    // If the selected bill has left the list, for example because it was paid or voided, o is null
    // and the detail pane disappears.
    val o = list.firstOrNull { it.id == selected }
    Column(Modifier.fillMaxSize()) {
        // The subtitle shows the count and the summed totals. Two bills of 50.000 and 25.000 give
        // "2 bill" and Money.rp of 75.000.
        PageHeader("Belum bayar", "${list.size} bill · ${Money.rp(list.sumOf { it.total })}")
        Row(Modifier.fillMaxSize()) {
            // The card grid takes 1.4 of the width against 1 for the detail, about 58 percent.
            // With no detail pane it takes the whole row.
            Box(Modifier.weight(1.4f)) { OrderCards(list, selected, { selected = it.id }) }
            if (o != null) Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // Keyed on the order id, and voided lines are left out of the listing.
                val lines by load(o.id) { App.repo.orderItems(o.id).filter { it.status != ItemStatus.VOID } }
                Panel {
                    Text(o.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    lines.orEmpty().forEach { KV("${it.qty}× ${it.name}", Money.rp(it.lineTotal)) }
                    // The total shown is the order's stored total, not a sum of the lines listed
                    // above.
                    KV("Total", Money.rp(o.total), bold = true, valueColor = C.brass)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton("Buka order") { openOrder(o.id) }
                    GhostButton("Cetak tagihan") { scope.launch { scope.printUnpaidDetail(ctx, o.id) } }
                    // The void button appears only with VOID_ORDER permission. The pay button
                    // below needs PAYMENT.
                    if (App.can(Perm.VOID_ORDER)) GhostButton("Batalkan", color = C.red) { voiding = true }
                }
                if (App.can(Perm.PAYMENT)) PrimaryButton("Bayar", Modifier.fillMaxWidth().padding(top = 8.dp), color = C.payGreen) { openPay(o.id) }
            }
        }
    }
    // The void dialog needs both the flag and a currently selected bill.
    if (voiding && o != null) {
        ReasonDialog("Batalkan ${o.title}?", { voiding = false }, "Batalkan") { reason ->
            App.io(scope, "Order dibatalkan") { voidUnpaidOrder(o.id, reason) }
            // Clearing the selection hides the detail pane, and because o becomes null, this
            // dialog too.
            selected = null
        }
    }
}

/** Deliveries: a new one by phone (a known customer is found), their status, dispatch with a driver. */
@Composable
fun DeliverySection(openOrder: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    // Toggles whether finished deliveries are included. The choice is kept with rememberSaveable.
    var showDone by rememberSaveable { mutableStateOf(false) }
    // Keyed on showDone, so flipping the chip reloads the list.
    val orders by load(showDone) { App.repo.deliveries(showDone) }
    // Kept as a MutableState holder so the create action can close the dialog itself.
    val creating = remember { mutableStateOf(false) }
    // The order whose driver dialog is open, or null when no dialog is open.
    var dispatching by remember { mutableStateOf<Order?>(null) }
    val list = orders.orEmpty()
    Column(Modifier.fillMaxSize()) {
        PageHeader("Delivery", "${list.size} pesanan") {
            Choice("Tampilkan selesai", showDone) { showDone = !showDone }
            PrimaryButton("Delivery baru", icon = Icons.Filled.Add) { creating.value = true }
        }
        // Each card also gets the status label with the driver when set, the address when set, and
        // a chip per status.
        OrderCards(list, null, { openOrder(it.id) }) { o ->
            Text("${DeliveryStatus.labels[o.deliveryStatus]}${if (o.driver.isNotBlank()) " · ${o.driver}" else ""}",
                color = C.blue, fontWeight = FontWeight.Bold)
            if (o.address.isNotBlank()) Text(o.address, color = C.muted, style = MaterialTheme.typography.bodySmall)
            ChoiceRow {
                // Each chip's index in DeliveryStatus.labels is the status value. The ON_THE_WAY
                // chip opens the driver dialog instead of changing status directly, while every
                // other chip applies its status at once through App.io.
                DeliveryStatus.labels.forEachIndexed { i, label ->
                    if (i == DeliveryStatus.ON_THE_WAY) Choice(label, o.deliveryStatus == i) { dispatching = o }
                    else Choice(label, o.deliveryStatus == i) { App.io(scope) { DeliveryClearAction(o, i)() } }
                }
            }
        }
    }
    // The driver name starts as the order's current driver and is reset per order id.
    dispatching?.let { o ->
        var driver by remember(o.id) { mutableStateOf(o.driver) }
        // Confirming needs a non-blank driver. The name is trimmed both in the message and in the
        // status action.
        FormDialog("Kirim ${o.title}", onDismiss = { dispatching = null }, onConfirm = {
            App.io(scope, "Diantar oleh ${driver.trim()}") { DeliveryStatusAction(o, driver.trim())() }
            dispatching = null
        }, confirmEnabled = driver.isNotBlank(), confirmLabel = "Kirim") { Field("Nama kurir", driver, { driver = it }) }
    }
    // The form fields are remembered inside this branch, so each new delivery form starts empty.
    if (creating.value) {
        val phone = remember { mutableStateOf("") }
        val name = remember { mutableStateOf("") }
        val address = remember { mutableStateOf("") }
        // Holds the customer found by phone. It is cleared whenever the phone number is edited, so
        // a match never outlives the number it came from.
        val known = remember { mutableStateOf<Customer?>(null) }
        FormDialog("Delivery baru", onDismiss = { creating.value = false }, onConfirm = {
            scope.launch {
                // confirmNewDelivery gets a callback that launches DeliverySectionCreate with the
                // chosen customer. It also gets the form state it reads from.
                confirmNewDelivery({ c -> scope.launch { DeliverySectionCreate(openOrder, c, creating)(scope) } }, known, name, address, phone)
            }
        }, confirmEnabled = name.value.isNotBlank() && phone.value.isNotBlank(), confirmLabel = "Buat order") {
            Field("No. HP", phone.value, { phone.value = it; known.value = null }, numeric = true)
            GhostButton("Cari pelanggan") {
                scope.launch {
                    // The phone lookup runs on the IO dispatcher.
                    val c = withContext(Dispatchers.IO) { NewDeliveryCustomerLookup(phone)(scope) }
                    known.value = c
                    // A match overwrites the typed name and address with the stored ones. No match
                    // leaves the typed values as they are.
                    if (c != null) { name.value = c.name; address.value = c.address }
                    // A toast is shown either way: the found customer's name, or "Pelanggan baru".
                    App.toast(scope, c?.let { "Pelanggan ditemukan: ${it.name}" } ?: "Pelanggan baru")
                }
            }
            Field("Nama", name.value, { name.value = it })
            // lines = 2 makes the address field multi-line, since Field enables single-line mode
            // only when lines is 1.
            Field("Alamat", address.value, { address.value = it }, lines = 2)
        }
    }
}

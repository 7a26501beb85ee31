/*
 * Builds the operational sections: the kitchen ticket queue, receipt history with reprint and
 * void, the cash drawer shift, expenses, reservations and staff attendance. Each section reads its
 * rows through load, passing the range, query, day or id the rows depend on, and hands the
 * screen's rememberCoroutineScope to its actions and to App.io. Selection and dialog state lives
 * in remembered MutableState holders that are passed into helper composables and action objects,
 * so those helpers can change a section's state directly. Lists use lazy layouts keyed by row id.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableLongStateOf
import com.cyretix.pos.data.Reservation
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Expense
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.ChoiceRow
import com.cyretix.pos.ui.ConfirmDialog
import com.cyretix.pos.ui.Empty
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.FormDialog
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.RangeBar
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.SwitchRow
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rangeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The kitchen queue: a ticket per order, its age coloured; an item or a whole ticket done. */
@Composable
fun KitchenSection() {
    val scope = rememberCoroutineScope()
    // queue stays null until loaded; orEmpty turns that into an empty ticket list.
    val queue by load { App.repo.kitchenQueue() }
    // The list is typed as List<Any> so it fits KitchenItemContent. The grid key casts each entry
    // back to Repo.KitchenTicket, so any other element type would throw there.
    val list: List<Any> = queue.orEmpty()
    Column(Modifier.fillMaxSize()) {
        PageHeader("Dapur", "${list.size} tiket")
        if (list.isEmpty()) Empty("Tidak ada pesanan di dapur")
        // One timestamp, read at composition, is given to every ticket, so all tickets are
        // measured against the same moment. It only changes when the section recomposes.
        val ticket = KitchenItemContent(list, System.currentTimeMillis(), scope)
        LazyVerticalGrid(GridCells.Adaptive(280.dp), Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys are order ids. The same order appearing twice in the queue would be a duplicate
            // key, which the lazy grid rejects with an exception.
            items(list.size, key = { (list[it] as Repo.KitchenTicket).order.id }) { ticket(this, it) }
            // maxLineSpan makes the bottom spacer take a full row, whatever the number of adaptive
            // columns.
            item(span = { GridItemSpan(maxLineSpan) }, content = gridBottomSpacer)
        }
    }
}

/**
 * Draws one ticket: a header strip in ageColor with the order title and age in minutes, then each
 * item with its modifiers, note and own done button, the order note, and a button that completes
 * the whole ticket.
 */
@Composable
internal fun ColumnScope.KitchenSectionPanelContent(ageColor: Color, ageMin: Long, ticket: Repo.KitchenTicket, scope: CoroutineScope) {
    Row(Modifier.fillMaxWidth().background(ageColor).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take the remaining width, which keeps the age text at the
        // right edge.
        Text(ticket.order.title, Modifier.weight(1f), color = C.on(ageColor), fontWeight = FontWeight.Bold)
        Text("$ageMin mnt", color = C.on(ageColor))
    }
    Column(Modifier.padding(10.dp)) {
        Text("#${ticket.order.number} · ${ticket.order.waiter}", color = C.muted, style = MaterialTheme.typography.bodySmall)
        ticket.items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${item.qty}× ${item.name}", fontWeight = FontWeight.Bold)
                    item.mods.forEach { Text("+ ${it.name}", color = C.muted) }
                    if (item.note.isNotBlank()) Text("! ${item.note}", color = C.amber)
                }
                // Each item gets its own action object built from the scope and that item, so a
                // tap completes only that line.
                TextButton(KitchenItemDoneAction(scope, item)) { Text("Selesai", color = C.green) }
            }
        }
        if (ticket.order.note.isNotBlank()) Text("Catatan: ${ticket.order.note}", color = C.amber)
        PrimaryButton("Semua selesai", Modifier.fillMaxWidth(), color = C.green, onClick = KitchenOrderDoneAction(scope, ticket))
    }
}

/** Paid and voided orders of a range: detail, reprint, and void or refund with a reason. */
@Composable
fun ReceiptsSection(openOrder: (Long) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // range uses plain remember and resets to today when the screen is recreated, while query uses
    // rememberSaveable and survives.
    var range by remember { mutableStateOf(rangeOf(Range.TODAY)) }
    var query by rememberSaveable { mutableStateOf("") }
    val receipts by load(range, query) { App.repo.receipts(range.first, range.second, query) }
    // The selection is held as an id, not an order. The detail pane looks it up in the current
    // list, so it disappears when the receipt drops out after a range or query change.
    val selected = remember { mutableStateOf<Long?>(null) }
    var voiding by remember { mutableStateOf(false) }
    val list = receipts.orEmpty()
    val o = list.firstOrNull { it.id == selected.value }
    Column(Modifier.fillMaxSize()) {
        // The count includes every listed receipt, but the amount sums only PAID ones. For
        // example, a PAID receipt of 50000 and a VOID one of 20000 show 2 transactions and 50000.
        PageHeader("Riwayat struk", "${list.size} transaksi · ${Money.rp(list.filter { it.status == "PAID" }.sumOf { it.total })}")
        Column(Modifier.padding(horizontal = 16.dp)) {
            RangeBar { range = it }
            Field("Cari no. / pelanggan / meja", query, { query = it })
        }
        Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                if (list.isEmpty()) item(content = emptyTransactionsItem)
                items(list.size, key = { list[it].id }) { i ->
                    val r = list[i]
                    Row(Modifier.fillMaxWidth().background(if (r.id == selected.value) C.surface else C.bg)
                        .clickable(onClick = ReceiptSelectAction(r, selected)).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${r.number} · ${r.title}", fontWeight = FontWeight.SemiBold)
                            // Shows paidAt, falling back to createdAt when it is null, and shows
                            // the cashier, falling back to the waiter when the cashier is blank.
                            Text("${Fmt.dateTime(r.paidAt ?: r.createdAt)} · ${r.cashier.ifBlank { r.waiter }}", color = C.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        if (r.status == "VOID") Pill("VOID", C.red)
                        Text(" " + Money.rp(r.total), fontWeight = FontWeight.SemiBold)
                    }
                    HorizontalDivider(color = C.line)
                }
            }
            // The detail pane shows only while the selected id matches a receipt in the list.
            if (o != null) Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                ReceiptDetail(o)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // ReceiptPrintTask is built and invoked inside a coroutine on the screen
                    // scope, and only with REPRINT permission.
                    if (App.can(Perm.REPRINT)) GhostButton("Cetak ulang") { scope.launch { ReceiptPrintTask(scope, ctx, o.id)() } }
                    // Void is offered only for PAID receipts, so a receipt already VOID cannot be
                    // voided again from here.
                    if (App.can(Perm.VOID_ORDER) && o.status == "PAID") GhostButton("Void / refund", color = C.red) { voiding = true }
                    TextButton({ selected.value = null }, content = closeButtonLabel)
                }
            }
        }
    }
    if (voiding && o != null) {
        ReasonDialog("Void / refund ${o.number}?", { voiding = false }) { reason ->
            App.io(scope, "Transaksi dibatalkan") { ReceiptVoidTask(o.id, reason)() }
        }
    }
}

@Composable
private fun ReceiptDetail(o: Order) {
    // Both loads are keyed on the order id, so choosing another receipt fetches its lines and
    // payments afresh.
    val lines by load(o.id) { App.repo.orderItems(o.id) }
    val pays by load(o.id) { App.repo.payments(o.id) }
    Panel {
        Text("${o.title} · ${o.number}", fontWeight = FontWeight.Bold)
        // Voided lines are left out, so the detail lists only the lines shown against the total.
        lines.orEmpty().filter { it.status != ItemStatus.VOID }.forEach { KV("${it.qty}× ${it.name}", Money.rp(it.lineTotal)) }
        HorizontalDivider(color = C.line)
        KV("Total", Money.rp(o.total), bold = true, valueColor = C.brass)
        pays.orEmpty().forEach { KV(it.methodName, Money.rp(it.amount)) }
        // Change is shown only when it is positive.
        if (o.change > 0) KV("Kembali", Money.rp(o.change))
        if (o.status == "VOID") KV("Void oleh ${o.voidedBy}", o.voidReason, valueColor = C.red)
    }
}

/** The cash drawer shift: open, cash in and out, the running summary, close with the count; past shifts. */
@Composable
fun CashSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // currentShift is null while no shift is open. That null is what switches the top panel
    // between the open form and the running summary.
    val shift by load { App.repo.currentShift() }
    val past by load { App.repo.shifts() }
    // Holds the opening cash typed before a shift is opened. openShift receives this holder itself
    // rather than its value.
    val opening = remember { mutableStateOf(0L) }
    // Filled by closeShiftSummary in the effect below. While it is null and a shift is open, the
    // top panel renders nothing.
    val summary = remember { mutableStateOf<Repo.ShiftSummary?>(null) }
    // When non-null, shows the closed shift's panel and its print button. closeShiftFlow receives
    // this holder along with the dialog state.
    val closed = remember { mutableStateOf<Repo.ShiftSummary?>(null) }
    val closing = remember { mutableStateOf(false) }
    var move by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf<Long?>(null) }
    // Reading App.tick here and using it as an effect key makes the summary refresh on each tick,
    // not only when the shift changes.
    val tick = App.tick
    // The effect restarts whenever shift or tick changes. With no open shift it does nothing, and
    // summary keeps its last value.
    LaunchedEffect(shift, tick) { shift?.let { closeShiftSummary(it, summary) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("Kas & Shift", shift?.let { "Dibuka ${Fmt.dateTime(it.openedAt)} oleh ${it.openedBy}" } ?: "Shift belum dibuka")
        Column(Modifier.padding(horizontal = 16.dp)) {
            val sh = shift
            if (sh == null) Panel {
                MoneyField("Modal awal di laci", opening.value) { opening.value = it }
                PrimaryButton("Buka shift", color = C.payGreen) { App.io(scope, "Shift dibuka") { openShift(App.repo, opening) } }
            } else summary.value?.let { s ->
                ShiftPanel(s)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // move holds "IN" or "OUT". Any non-null value opens the cash movement dialog
                    // below with that kind.
                    GhostButton("Kas masuk") { move = "IN" }
                    GhostButton("Kas keluar") { move = "OUT" }
                    PrimaryButton("Tutup shift", color = C.red) { closing.value = true }
                }
            }
            closed.value?.let { s ->
                SectionLabel("Shift ditutup")
                ShiftPanel(s)
                GhostButton("Cetak laporan shift") { scope.launch { printShift(scope, ctx, s) } }
            }
            SectionLabel("Shift sebelumnya")
            // Only shifts with a closedAt are listed, so the shift that is currently open is left
            // out.
            past.orEmpty().filter { it.closedAt != null }.forEach { p ->
                Panel(onClick = { expanded = if (expanded == p.id) null else p.id }) {
                    KV("#${p.id} · ${Fmt.dateTime(p.openedAt)} – ${p.closedAt?.let { Fmt.time(it) }}", "selisih ${Money.rp(p.diff)}",
                        valueColor = if (p.diff < 0) C.red else C.green)
                    if (expanded == p.id) {
                        // The cash moves are loaded only while this shift is expanded, keyed on
                        // its id.
                        val moves by load(p.id) { App.repo.cashMoves(p.id) }
                        KV("Seharusnya", Money.rp(p.expected)); KV("Dihitung", Money.rp(p.counted))
                        moves.orEmpty().forEach { m -> KV("${Fmt.time(m.at)} ${m.kind} ${m.note}", Money.rp(m.amount)) }
                    }
                }
            }
        }
    }
    // amount and note are remembered inside this block, which leaves composition when move is
    // cleared, so each opening of the dialog starts at 0 and empty.
    move?.let { kind ->
        var amount by remember { mutableStateOf(0L) }
        var note by remember { mutableStateOf("") }
        // The note is trimmed, and the dialog closes right after the write is handed to App.io,
        // without waiting for it.
        FormDialog(if (kind == "IN") "Kas masuk" else "Kas keluar", onDismiss = { move = null }, onConfirm = {
            App.io(scope, "Dicatat") { addCashMove(kind, amount, note.trim()) }; move = null
        }, confirmEnabled = amount > 0) {
            MoneyField("Jumlah", amount) { amount = it }
            Field("Keterangan", note, { note = it })
        }
    }
    if (closing.value) {
        // As with the cash dialog, counted and note reset every time the close dialog opens.
        val counted = remember { mutableStateOf(0L) }
        val note = remember { mutableStateOf("") }
        // The dialog stays open until closing is cleared. closeShiftFlow receives that holder
        // along with counted, note and closed.
        FormDialog("Tutup shift", onDismiss = { closing.value = false }, onConfirm = {
            scope.launch { closeShiftFlow(counted, note, closing, closed, ctx, scope) }
        }, confirmLabel = "Tutup shift") {
            // The expected cash from the running summary is shown next to the count entry for
            // comparison.
            summary.value?.let { KV("Kas seharusnya", Money.rp(it.expected), bold = true) }
            MoneyField("Kas dihitung", counted.value) { counted.value = it }
            Field("Catatan", note.value, { note.value = it })
        }
    }
}

@Composable
private fun ShiftPanel(s: Repo.ShiftSummary) = Panel {
    KV("Modal awal", Money.rp(s.shift.openingCash))
    KV("Penjualan tunai", Money.rp(s.cashSales))
    KV("Kas masuk", Money.rp(s.cashIn))
    // cashOut is shown with a minus sign in front of the formatted amount.
    KV("Kas keluar", "-${Money.rp(s.cashOut)}")
    KV("Kas seharusnya", Money.rp(s.expected), bold = true, valueColor = C.brass)
    if (s.shift.closedAt != null) {
        KV("Kas dihitung", Money.rp(s.shift.counted))
        KV("Selisih", Money.rp(s.shift.diff), bold = true, valueColor = if (s.shift.diff < 0) C.red else C.green)
    }
    HorizontalDivider(color = C.line)
    KV("Transaksi", "${s.orders} · ${Money.rp(s.total)}")
    // Each payment method's amount is indented under the transaction total.
    s.byMethod.forEach { (m, amt) -> KV("  $m", Money.rp(amt)) }
}

/** Expenses of a range with their total; a new one with its category and whether the drawer paid it. */
@Composable
fun ExpensesSection() {
    val scope = rememberCoroutineScope()
    var range by remember { mutableStateOf(rangeOf(Range.TODAY)) }
    val expenses by load(range) { App.repo.expenses(range.first, range.second) }
    val cats by load { App.repo.expenseCategories() }
    val deleting = remember { mutableStateOf<Expense?>(null) }
    var adding by remember { mutableStateOf(false) }
    val list = expenses.orEmpty()
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The header counts every expense in the range and sums all their amounts.
        PageHeader("Pengeluaran", "${list.size} catatan · ${Money.rp(list.sumOf { it.amount })}") {
            PrimaryButton("Catat pengeluaran", icon = Icons.Filled.Add) { adding = true }
        }
        RangeBar { range = it }
        // The row content is built once per composition from the list and the deleting holder, so
        // a row can open the delete confirmation.
        val row = ExpensesItemContent(list, deleting)
        LazyColumn {
            if (list.isEmpty()) item(content = emptyExpensesItem)
            // The key function casts each element to Expense and uses its id.
            items(list.size, key = ExpensesItemsKeyAt({ (it as Expense).id }, list)) { row(this, it) }
        }
    }
    if (adding) {
        // The form stores a category by its label (the pair's second value). It defaults to the
        // first category's label, or "" when there are none.
        val cat = remember { mutableStateOf(cats.orEmpty().firstOrNull()?.second ?: "") }
        val name = remember { mutableStateOf("") }
        val amount = remember { mutableStateOf(0L) }
        val note = remember { mutableStateOf("") }
        // New expenses default to being paid from the cash drawer.
        val drawer = remember { mutableStateOf(true) }
        FormDialog("Catat pengeluaran", onDismiss = { adding = false }, onConfirm = {
            App.io(scope, "Pengeluaran dicatat") { addExpenseFromForm(cat, name, amount, note, drawer) }; adding = false
        }, confirmEnabled = name.value.isNotBlank() && amount.value > 0) {
            ChoiceRow { cats.orEmpty().forEach { (_, c) -> Choice(c, cat.value == c) { cat.value = c } } }
            Field("Nama", name.value, { name.value = it })
            MoneyField("Jumlah", amount.value) { amount.value = it }
            Field("Catatan", note.value, { note.value = it })
            SwitchRow("Diambil dari laci kas", drawer.value) { drawer.value = it }
        }
    }
    // The confirmation shows while deleting is set; dismissing clears it.
    deleting.value?.let { e ->
        ConfirmDialog("Hapus ${e.name}?", "${Money.rp(e.amount)} · ${Fmt.dateTime(e.at)}", "Hapus", true,
            onDismiss = { deleting.value = null }) { App.io(scope, "Dihapus") { deleteExpense(e.id) } }
    }
}

/** A day's reservations: previous, next and today; a guest arrives, cancels or does not come; new, edit, delete. */
@Composable
fun ReservationsSection(openOrder: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds any moment of the shown day and survives recreation through rememberSaveable.
    var day by rememberSaveable { mutableLongStateOf(System.currentTimeMillis()) }
    // The day's bounds come from Repo.dayRange. range.first also serves as the day start for new
    // reservations and for the form's time.
    val range = Repo.dayRange(day)
    val reservations by load(range) { App.repo.reservations(range.first, range.second) }
    val editing = remember { mutableStateOf<Reservation?>(null) }
    val list = reservations.orEmpty()
    Column(Modifier.fillMaxSize()) {
        PageHeader("Reservasi", Fmt.date(day)) {
            // Steps by 86,400,000 ms, which is 24 hours, backward here and forward on the next-day
            // button.
            IconButton({ day -= 86_400_000L }, content = previousDayIcon)
            TextButton({ day = System.currentTimeMillis() }, content = todayButtonLabel)
            IconButton({ day += 86_400_000L }, content = nextDayIcon)
            PrimaryButton("Reservasi baru", icon = Icons.Filled.Add) {
                // A blank reservation with id 0, which ReservationForm treats as new. It has 2
                // guests and a time 19 × 3,600,000 ms after range.first, so 19:00 when range.first
                // is midnight.
                editing.value = Reservation(0, "", "", 2, null, "", range.first + 19 * 3_600_000L, "", 0, 0)
            }
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            if (list.isEmpty()) item(content = emptyReservationsItem)
            items(list.size, key = { list[it].id }) { ReservationItemContent(list, it, editing, scope, openOrder) }
        }
    }
    // The form shows while editing is set, and its dismissal clears it.
    editing.value?.let { r -> ReservationForm(r, range.first, scope) { editing.value = null } }
}

@Composable
private fun ReservationForm(r: Reservation, dayStart: Long, scope: CoroutineScope, onDismiss: () -> Unit) {
    val tables by load { App.repo.tables() }
    var name by remember { mutableStateOf(r.name) }
    var phone by remember { mutableStateOf(r.phone) }
    // The time is edited as text and turned back into a timestamp by the regex below.
    var time by remember { mutableStateOf(Fmt.time(r.at)) }
    var guests by remember { mutableStateOf(r.guests.toString()) }
    var table by remember { mutableStateOf(r.tableId) }
    var dp by remember { mutableStateOf(r.dp) }
    var note by remember { mutableStateOf(r.note) }
    // "19:30" on the shown day; anything else is not a time.
    val at = Regex("([01]?\\d|2[0-3])[:.]([0-5]\\d)").matchEntire(time.trim())?.destructured?.let { (h, m) ->
        dayStart + (h.toInt() * 60 + m.toInt()) * 60_000L }
    // A reservation with id 0 gets the "new" title; otherwise the form is titled with its saved
    // name.
    FormDialog(if (r.id == 0L) "Reservasi baru" else r.name, onDismiss, onConfirm = {
        val t = tables.orEmpty().firstOrNull { it.id == table }
        App.io(scope, "Reservasi disimpan") {
            // at!! relies on confirmEnabled requiring a parsed time. Blank guests become 1. A
            // table id missing from the loaded tables saves with no table and an empty table name.
            App.repo.saveReservation(r.copy(name = name.trim(), phone = phone.trim(), at = at!!, guests = guests.toIntOrNull() ?: 1,
                tableId = t?.id, tableName = t?.name ?: "", dp = dp, note = note.trim()))
        }
        onDismiss()
    }, confirmEnabled = name.isNotBlank() && at != null) {
        Field("Nama", name, { name = it })
        Field("No. HP", phone, { phone = it }, numeric = true)
        Field("Jam (mis. 19:30)", time, { time = it })
        // Non-digits are stripped as typed, so guests always holds only digits, possibly none.
        Field("Jumlah tamu", guests, { guests = it.filter(Char::isDigit) }, numeric = true)
        SectionLabel("Meja")
        ChoiceRow {
            Choice("Tanpa meja", table == null) { table = null }
            tables.orEmpty().forEach { t -> Choice(t.name, table == t.id) { table = t.id } }
        }
        MoneyField("DP", dp) { dp = it }
        Field("Catatan", note, { note = it })
        // Delete is offered only for reservations that already exist, since id 0 marks a new one.
        if (r.id != 0L) TextButton({ App.io(scope, "Dihapus") { App.repo.deleteReservation(r.id) }; onDismiss() }, content = reservationDeleteLabel)
    }
}

/** Work times of a range per staff with duration and pay, who is in now; the owner may delete. */
@Composable
fun AttendanceSection() {
    val scope = rememberCoroutineScope()
    var range by remember { mutableStateOf(rangeOf(Range.TODAY)) }
    val times by load(range) { App.repo.workTimes(range.first, range.second) }
    // Lists active users who have an open clock. openClock is called once per user inside the
    // load.
    val inNow by load { App.repo.users(includeInactive = false).filter { App.repo.openClock(it.id) != null } }
    val list = times.orEmpty()
    // One timestamp is passed to every minutes and pay call, so all rows and totals use the same
    // moment.
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The header pay is summed over every work time in the range.
        PageHeader("Absensi", "${list.size} catatan · gaji ${Money.rp(list.sumOf { it.pay(now) })}")
        RangeBar { range = it }
        ChoiceRow { Text("Sedang bekerja:", color = C.muted); inNow.orEmpty().forEach { Pill(it.name, C.green) } }
        // Rows are grouped by userName, so two staff with the same name share one total line.
        list.groupBy { it.userName }.forEach { (staff, w) ->
            KV(staff, "${Fmt.duration(w.sumOf { it.minutes(now) })} · ${Money.rp(w.sumOf { it.pay(now) })}", bold = true)
        }
        HorizontalDivider(color = C.line)
        LazyColumn {
            if (list.isEmpty()) item(content = emptyAttendanceItem)
            items(list.size, key = { list[it].id }) { AttendanceItem(list, it, now, scope) }
        }
    }
}

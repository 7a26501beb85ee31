/*
 * Runs the order-taking screen for one order id. The order, its lines and the company settings are
 * loaded, then the menu and cart panes render them side by side on wide screens or stacked
 * otherwise. tapItem decides whether an item is added at once or first opens the modifier dialog
 * (modItem) and then the open-price prompt (pricePrompt). pendingMods carries the chosen modifiers
 * between those two dialogs. The top bar and overflow menu set a single OrderDialog value, so at
 * most one of those dialogs shows, while the modifier, price and line-edit dialogs have their own
 * holders.
 */
package com.cyretix.pos.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.ChosenMod
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Modifier as Mod
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.print.PrintService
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
import com.cyretix.pos.ui.PickDialog
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rememberItemPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The dialogs of the order screen; one is open at a time. */
private enum class OrderDialog { INFO, CUSTOMER, NEW_CUSTOMER, DISCOUNT, MOVE, MERGE, SPLIT, VOID }

/** Taking an order: the menu on one side, the cart with its totals and actions on the other. */
@Composable
fun OrderScreen(orderId: Long, onBack: () -> Unit, onPayment: (Long) -> Unit, onJoined: (Long) -> Unit) {
    val repo = App.repo
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The order and its lines are both keyed on orderId.
    val order by load(orderId) { repo.order(orderId) }
    val lines by load(orderId) { repo.orderItems(orderId) }
    val company by load { repo.company() }
    val modItem = remember { mutableStateOf<Item?>(null) }
    val pricePrompt = remember { mutableStateOf<Item?>(null) }
    // Holds the modifiers chosen for an open-price item until its price is confirmed or the prompt
    // is dismissed; both paths reset it to empty.
    var pendingMods by remember { mutableStateOf(emptyList<ChosenMod>()) }
    val editLine = remember { mutableStateOf<OrderItem?>(null) }
    // Being a single value, this lets only one OrderDialog show at a time; null shows none.
    var dialog by remember { mutableStateOf<OrderDialog?>(null) }
    // An order left with no line is not kept; Back returns even when that write fails.
    val back = { App.io(scope) { repo.discardIfEmpty(orderId) }; onBack() }
    // The system back gesture runs the same back lambda as the arrow button.
    BackHandler { back() }

    // Until the order loads, the function returns with a loading box, so the panes and every
    // dialog below compose only once an order exists.
    val o = order ?: return Box(Modifier.fillMaxSize()) { Empty("Memuat order…") }
    val all = lines.orEmpty()
    // Every add is one unit with an empty note, made by App.staff. price is null unless the item
    // asked for one.
    fun add(item: Item, mods: List<ChosenMod>, price: Long?) =
        App.io(scope) { repo.addItem(orderId, item, mods, 1, "", price, App.staff) }

    // menu and cart are composable lambdas that take a Modifier, so the same content can go into
    // either layout with different weights.
    val menu = @Composable { m: Modifier -> Menu(m, o, all, scope, modItem, pricePrompt) }
    val cart = @Composable { m: Modifier ->
        Cart(m, o, all, company?.taxName ?: "Pajak", scope, editLine, onPayment,
            send = {
                scope.launch {
                    // sendKitchen runs on IO and returns the sent lines and a fresh value.
                    // App.bump is called before printing.
                    val (sent, fresh) = withContext(Dispatchers.IO) { sendKitchen(repo, orderId) }
                    App.bump()
                    // Kitchen tickets print only when the company has autoKitchen set; a company
                    // still loading counts as not set.
                    val errors = if (company?.autoKitchen == true) PrintService.kitchen(ctx, repo, fresh, sent) else emptyList()
                    // With nothing sent the toast says so. Otherwise print errors are joined with
                    // "; ", and with no errors it reports the count, for example "3 item dikirim
                    // ke dapur".
                    App.toast(scope, if (sent.isEmpty()) "Tidak ada item baru" else errors.joinToString("; ").ifBlank { "${sent.size} item dikirim ke dapur" })
                }
            })
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(C.dark).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = Color.White) }
            Column(Modifier.weight(1f)) {
                Text(o.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // listOfNotNull drops the guest count for non-dine-in orders and a blank customer
                // name before the parts are joined with " · ".
                Text(listOfNotNull(o.number, o.type.label, "${o.guests} tamu".takeIf { o.type == OrderType.DINE_IN },
                    o.customerName.ifBlank { null }).joinToString(" · "), color = Color.White, style = MaterialTheme.typography.bodySmall)
            }
            TextButton({ dialog = OrderDialog.CUSTOMER }) { Text("Pelanggan", color = Color.White) }
            // The discount dialog can only be opened with DISCOUNT permission.
            if (App.can(Perm.DISCOUNT)) TextButton({ dialog = OrderDialog.DISCOUNT }) { Text("Diskon", color = Color.White) }
            TextButton({ dialog = OrderDialog.INFO }) { Text("Info", color = Color.White) }
            var more by remember { mutableStateOf(false) }
            Box {
                IconButton({ more = true }) { Icon(Icons.Filled.MoreVert, "Lainnya", tint = Color.White) }
                DropdownMenu(more, { more = false }) {
                    // entry returns a composable lambda that closes the menu before running the
                    // action. Each entry is invoked with () at once so it composes in place.
                    fun entry(label: String, action: () -> Unit) = @Composable {
                        DropdownMenuItem({ Text(label) }, { more = false; action() })
                    }
                    // Moving tables is offered only for dine-in orders, and voiding only with
                    // VOID_ORDER permission.
                    if (o.type == OrderType.DINE_IN) entry("Pindah meja") { dialog = OrderDialog.MOVE }()
                    entry("Gabung bill") { dialog = OrderDialog.MERGE }()
                    entry("Pisah bill") { dialog = OrderDialog.SPLIT }()
                    entry("Cetak tagihan") { scope.launch { printBill(scope, ctx, repo, orderId) } }()
                    entry("Cetak ulang dapur") { scope.launch { reprintKitchenTickets(all, ctx, repo, o, scope) } }()
                    if (App.can(Perm.VOID_ORDER)) entry("Batalkan order") { dialog = OrderDialog.VOID }()
                }
            }
        }
        // Wide screens split the width 1.5 : 1, so the menu gets 60% and the cart 40%. Narrow
        // screens stack two equal halves.
        if (isWide()) Row(Modifier.weight(1f)) { menu(Modifier.weight(1.5f)); cart(Modifier.weight(1f)) }
        else Column(Modifier.weight(1f)) { menu(Modifier.weight(1f)); cart(Modifier.weight(1f)) }
    }

    // Confirming clears modItem first, then either parks the modifiers for the price prompt
    // (open-price items) or adds the line at once.
    modItem.value?.let { item ->
        ModifierDialog(item, onDismiss = { modItem.value = null }) { mods ->
            modItem.value = null
            if (item.askPrice) { pendingMods = mods; pricePrompt.value = item } else add(item, mods, null)
        }
    }
    pricePrompt.value?.let { item ->
        var price by remember(item) { mutableStateOf(0L) }
        FormDialog("Harga ${item.name}", onDismiss = { pricePrompt.value = null; pendingMods = emptyList() },
            onConfirm = { add(item, pendingMods, price); pricePrompt.value = null; pendingMods = emptyList() },
            confirmEnabled = price > 0, confirmLabel = "Tambah") { MoneyField("Harga", price) { price = it } }
    }
    editLine.value?.let { line -> EditLineDialog(line, scope) { editLine.value = null } }
    when (dialog) {
        OrderDialog.INFO -> OrderInfoDialog(o, scope) { dialog = null }
        OrderDialog.CUSTOMER -> CustomerDialog(o, scope, onNew = { dialog = OrderDialog.NEW_CUSTOMER }) { dialog = null }
        OrderDialog.NEW_CUSTOMER -> {
            val types by load { repo.memberTypes() }
            // CustomerForm gets null for a new customer; the member types are loaded only while
            // this branch shows.
            CustomerForm(null, types.orEmpty(), onDismiss = { dialog = null }) { c ->
                scope.launch { pickCustomer({ dialog = null }, c, o) }
            }
        }
        OrderDialog.DISCOUNT -> DiscountDialog(o, scope) { dialog = null }
        OrderDialog.MOVE -> {
            // Only tables whose state has no orderId are offered.
            val free by load { repo.tableStates(null).filter { it.orderId == null } }
            PickDialog("Pindah ke meja", free.orEmpty(), { "Meja ${it.table.name}" }, { "${it.table.seats} kursi" }, { dialog = null }) { t ->
                App.io(scope, "Dipindah ke meja ${t.table.name}") { moveTable(repo, orderId, t.table) }
            }
        }
        OrderDialog.MERGE -> {
            // The current order is excluded from the bills it can be merged into.
            val others by load { repo.openOrders().filter { it.id != orderId } }
            PickDialog("Gabung ke bill", others.orEmpty(), { it.title }, { "${it.number} · ${Money.rp(it.total)}" }, { dialog = null }) { target ->
                scope.launch { mergeOrders(scope, repo, orderId, target, onJoined) }
            }
        }
        // SplitDialog returns a map of line id to quantity to move, which goes to splitOrder.
        OrderDialog.SPLIT -> SplitDialog(all, { dialog = null }) { moves -> scope.launch { splitOrder(scope, onJoined, repo, orderId, moves) } }
        OrderDialog.VOID -> ReasonDialog("Batalkan order ${o.number}?", { dialog = null }) { reason ->
            scope.launch { voidOrder(scope, onBack, repo, orderId, reason) }
        }
        null -> {}
    }
}

/** Categories, search and the item tiles with their price for the order type and cart quantity. */
@Composable
private fun Menu(m: Modifier, o: Order, lines: List<OrderItem>, scope: CoroutineScope, modItem: MutableState<Item?>, pricePrompt: MutableState<Item?>) {
    // A null category means all categories, matching the "Semua" choice.
    var category by remember { mutableStateOf<Long?>(null) }
    var search by remember { mutableStateOf("") }
    val cats by load { App.repo.categories(activeOnly = true) }
    // The search text goes to the repository as the query and, together with the category, is what
    // the item load is keyed on.
    val items by load(category, search) { App.repo.items(category, activeOnly = true, query = search) }
    // Sums quantities per item id over non-void lines that have an item id. For example, lines of
    // item 7 with qty 2 and 1 plus a voided qty 4 give 3. The filter makes itemId!! non-null.
    val qtyByItem = lines.filter { it.status != ItemStatus.VOID && it.itemId != null }.groupBy { it.itemId!! }.mapValues { (_, l) -> l.sumOf { it.qty } }
    val list = items.orEmpty()
    Column(m.fillMaxHeight().padding(horizontal = 10.dp)) {
        Field("Cari menu / barcode", search, { search = it })
        ChoiceRow {
            Choice("Semua", category == null) { category = null }
            cats.orEmpty().forEach { c -> Choice(c.name, category == c.id) { category = c.id } }
        }
        // The cell builder receives the quantities and both dialog holders, along with the
        // repository and order id that tapItem also takes.
        val cell = OrderItemCell(list, cats.orEmpty(), o, qtyByItem, scope, App.repo, o.id, modItem, pricePrompt)
        LazyVerticalGrid(GridCells.Adaptive(130.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key function casts each element to Item and uses its id.
            items(list.size, key = GridItemKey({ (it as Item).id }, list)) { cell(this, it) }
        }
    }
}

/** Adds [item] at once, or asks first for its modifiers or its open price; a sold-out item is refused. */
internal fun tapItem(scope: CoroutineScope, modItem: MutableState<Item?>, pricePrompt: MutableState<Item?>, repo: Repo, orderId: Long, item: Item) {
    // The checks run in order, so an item with modifier groups and an open price opens the
    // modifier dialog first; the price prompt follows from that dialog's confirm.
    when {
        item.soldOut -> App.toast(scope, "${item.name} habis")
        item.modifierGroups.isNotEmpty() -> modItem.value = item
        item.askPrice -> pricePrompt.value = item
        else -> App.io(scope) { repo.addItem(orderId, item, emptyList(), 1, "", null, App.staff) }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MenuTile(item: Item, price: Long, accent: Color, cartQty: Int, onTap: () -> Unit, onLongPress: () -> Unit) {
    // A sold-out tile only changes colour and stays clickable; refusing it is left to onTap, as in
    // tapItem's first check.
    val bg = if (item.soldOut) C.surface2 else accent
    val on = C.on(bg)
    Column(Modifier.fillMaxWidth().heightIn(min = 96.dp).background(bg, RoundedCornerShape(10.dp))
        .combinedClickable(onClick = onTap, onLongClick = onLongPress).padding(10.dp)) {
        // The photo is optional and cropped to 64dp high across the tile.
        rememberItemPhoto(item.id)?.let { Image(it, null, Modifier.fillMaxWidth().height(64.dp), contentScale = ContentScale.Crop) }
        Row(verticalAlignment = Alignment.Top) {
            Text(item.name, Modifier.weight(1f), color = on, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (cartQty > 0) Pill("$cartQty", C.dark)
        }
        // Open-price items show a label instead of the price they were given.
        Text(if (item.askPrice) "Harga bebas" else Money.rp(price), color = on)
        if (item.soldOut) Text("HABIS", color = C.red, fontWeight = FontWeight.Bold)
    }
}

/** The lines, the totals as Repo.recalc computed them, and send and pay. */
@Composable
private fun Cart(m: Modifier, o: Order, all: List<OrderItem>, taxName: String, scope: CoroutineScope,
                 editLine: MutableState<OrderItem?>, onPayment: (Long) -> Unit, send: () -> Unit) {
    Column(m.fillMaxHeight().background(C.surface).padding(10.dp)) {
        // The empty hint sits above the list, which then has no rows.
        if (all.isEmpty()) Empty("Belum ada item. Ketuk menu untuk menambah.")
        val row = LinesContent(all, scope, App.repo, editLine)
        // weight(1f) lets the lines take the remaining height, keeping the totals and buttons at
        // the bottom of the pane.
        LazyColumn(Modifier.weight(1f)) { items(all.size, key = { all[it].id }) { row(this, it) } }
        HorizontalDivider(color = C.line)
        KV("Subtotal", Money.rp(o.subtotal))
        // Each adjustment row shows only when it is positive. Rounding can be negative, so its row
        // shows whenever it is not zero.
        if (o.discAmt > 0) KV("Diskon ${o.discName}", "-${Money.rp(o.discAmt)}", valueColor = C.red)
        if (o.serviceAmt > 0) KV("Service ${Fmt.pct(o.serviceRate)}", Money.rp(o.serviceAmt))
        if (o.taxAmt > 0) KV("$taxName ${Fmt.pct(o.taxRate)}", Money.rp(o.taxAmt))
        if (o.deliveryFee > 0) KV("Ongkir", Money.rp(o.deliveryFee))
        if (o.rounding != 0L) KV("Pembulatan", Money.rp(o.rounding))
        KV("TOTAL", Money.rp(o.total), bold = true, valueColor = C.brass)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Send is enabled only while at least one line is still NEW.
            GhostButton("Kirim ke dapur", Modifier.weight(1f), icon = Icons.Filled.SoupKitchen, enabled = all.any { it.status == ItemStatus.NEW }, onClick = send)
            // Pay needs at least one non-void line and PAYMENT permission.
            PrimaryButton("Bayar", Modifier.weight(1f), icon = Icons.Filled.Payments, color = C.payGreen,
                enabled = all.any { it.status != ItemStatus.VOID } && App.can(Perm.PAYMENT)) { onPayment(o.id) }
        }
    }
}

/** One cart line: quantity (while unsent), name, modifiers, note, discount and state. */
@Composable
internal fun CartLine(line: OrderItem, onEdit: () -> Unit, onQty: (Int) -> Unit) {
    val void = line.status == ItemStatus.VOID
    // Voided lines cannot be tapped to edit.
    Row(Modifier.fillMaxWidth().clickable(enabled = !void, onClick = onEdit).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Steppers show only for NEW lines. The minus button passes qty - 1 even at 1, so the
        // callback may receive 0.
        if (line.status == ItemStatus.NEW) {
            IconButton({ onQty(line.qty - 1) }) { Icon(Icons.Filled.Remove, "Kurangi ${line.name}") }
            Text("${line.qty}", fontWeight = FontWeight.Bold)
            IconButton({ onQty(line.qty + 1) }) { Icon(Icons.Filled.Add, "Tambah ${line.name}") }
        } else Text("${line.qty}×", Modifier.width(40.dp), fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(line.name, fontWeight = FontWeight.SemiBold, color = if (void) C.faint else C.ink)
            line.mods.forEach { Text("+ ${it.name}", color = C.muted, style = MaterialTheme.typography.bodySmall) }
            if (line.note.isNotBlank()) Text("! ${line.note}", color = C.amber, style = MaterialTheme.typography.bodySmall)
            if (line.discAmt > 0) Text("Diskon -${Money.rp(line.discAmt)}", color = C.red, style = MaterialTheme.typography.bodySmall)
            if (void) Text("Void: ${line.voidReason}", color = C.red, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(Money.rp(line.lineTotal), fontWeight = FontWeight.SemiBold)
            // Only statuses 1, 2 and 9 get a pill; any other value shows none.
            when (line.status) { 1 -> Pill("Dapur", C.amber); 2 -> Pill("Selesai", C.green); 9 -> Pill("Void", C.red) }
        }
    }
}

/** The modifier groups of [item], in the item's order, each within its minimum and maximum. */
@Composable
private fun ModifierDialog(item: Item, onDismiss: () -> Unit, onConfirm: (List<ChosenMod>) -> Unit) {
    val groups by load(item.id) {
        // Only the item's groups are kept, ordered by ModifierGroupComparator for this item, and
        // each is paired with its modifiers. All of this is keyed on item.id.
        App.repo.modifierGroups().filter { it.id in item.modifierGroups }.sortedWith(ModifierGroupComparator(item))
            .map { it to App.repo.modifiers(it.id) }
    }
    // Maps a group id to its chosen modifiers. Keying remember on item.id starts with no choices
    // for another item.
    val chosen = remember(item.id) { mutableStateMapOf<Long, List<Mod>>() }
    val list = groups.orEmpty()
    // The choices are flattened in the loaded group order, each keeping its id, name and price.
    FormDialog(item.name, onDismiss, onConfirm = { onConfirm(list.flatMap { (g, _) -> chosen[g.id].orEmpty() }.map { ChosenMod(it.id, it.name, it.price) }) },
        confirmEnabled = groups != null && list.all { (g, _) -> chosen[g.id].orEmpty().size >= g.minSel }, confirmLabel = "Tambah") {
        list.forEach { (g, mods) ->
            SectionLabel(g.name + if (g.minSel > 0) " (wajib)" else "")
            ChoiceRow {
                mods.forEach { md ->
                    val now = chosen[g.id].orEmpty()
                    Choice(md.name + if (md.price > 0) " +${Money.dots(md.price)}" else "", md in now) {
                        // Tapping a chosen modifier removes it. When maxSel ≤ 1 (0 included) the
                        // group acts as single choice and a tap replaces the choice. Otherwise
                        // modifiers add until maxSel, after which taps are ignored: with maxSel 2
                        // and A, B chosen, tapping C changes nothing and tapping A leaves [B].
                        chosen[g.id] = when {
                            md in now -> now - md
                            g.maxSel <= 1 -> listOf(md)
                            now.size < g.maxSel -> now + md
                            else -> now
                        }
                    }
                }
            }
        }
    }
}

/** Quantity (unsent lines), note and discount of a line; removing it, or voiding it with a reason once sent. */
@Composable
private fun EditLineDialog(line: OrderItem, scope: CoroutineScope, onDismiss: () -> Unit) {
    // The quantity starts at the line's quantity; the steppers below keep it at 1 or more.
    val qty = remember { mutableIntStateOf(line.qty) }
    val note = remember { mutableStateOf(line.note) }
    // The line discount always starts at 0 with kind 1 (the Rupiah choice); 0 is the percent
    // choice.
    val discVal = remember { mutableStateOf(0L) }
    val discKind = remember { mutableIntStateOf(1) }
    var voiding by remember { mutableStateOf(false) }
    val isNew = line.status == ItemStatus.NEW
    val notes by load { App.repo.notes("DAPUR") }
    // Confirm hands every holder to applyLineEdits through App.io and closes without waiting.
    FormDialog(line.name, onDismiss, onConfirm = {
        App.io(scope) { applyLineEdits(isNew, line, App.repo, qty, note, discVal, discKind) }; onDismiss()
    }) {
        if (isNew) Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ if (qty.intValue > 1) qty.intValue-- }) { Icon(Icons.Filled.Remove, "Kurangi") }
            Text("${qty.intValue}", style = MaterialTheme.typography.headlineSmall)
            IconButton({ qty.intValue++ }) { Icon(Icons.Filled.Add, "Tambah") }
        }
        Field("Catatan", note.value, { note.value = it })
        ChoiceRow { notes.orEmpty().forEach { n -> Choice(n.text, note.value == n.text) { note.value = n.text } } }
        if (App.can(Perm.DISCOUNT)) {
            SectionLabel("Diskon baris")
            ChoiceRow {
                Choice("Rupiah", discKind.intValue == 1) { discKind.intValue = 1 }
                Choice("Persen", discKind.intValue == 0) { discKind.intValue = 0 }
            }
            // In percent mode the same discVal holds the parsed number, and 0 shows as an empty
            // field.
            if (discKind.intValue == 0) Field("Diskon %", if (discVal.value == 0L) "" else "${discVal.value}", { discVal.value = Money.parse(it) }, numeric = true)
            else MoneyField("Diskon", discVal.value) { discVal.value = it }
        }
        when {
            // An unsent line can simply be removed; a sent line can only be voided, which needs
            // VOID_ITEM permission and a reason.
            isNew -> GhostButton("Hapus baris", color = C.red) { App.io(scope) { removeLine(App.repo, line) }; onDismiss() }
            App.can(Perm.VOID_ITEM) -> GhostButton("Void item", color = C.red) { voiding = true }
        }
    }
    // After the void is handed off, the edit dialog closes too. ReasonDialog itself clears voiding
    // through its onDismiss.
    if (voiding) ReasonDialog("Void ${line.name}?", { voiding = false }) { reason ->
        App.io(scope, "Item di-void") { removeLineWithReason(App.repo, line, reason) }; onDismiss()
    }
}

/** Asks for a reason, from the shop's void notes or typed. */
@Composable
internal fun ReasonDialog(title: String, onDismiss: () -> Unit, confirm: String = "Void", onReason: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    val notes by load { App.repo.notes("VOID") }
    // The reason is trimmed and must not be blank. onDismiss runs after onReason, so callers do
    // not close the dialog themselves.
    FormDialog(title, onDismiss, onConfirm = { onReason(reason.trim()); onDismiss() }, confirmEnabled = reason.isNotBlank(), confirmLabel = confirm) {
        // Picking a void note copies its text into the reason, which can then still be edited.
        ChoiceRow { notes.orEmpty().forEach { n -> Choice(n.text, reason == n.text) { reason = n.text } } }
        Field("Alasan", reason, { reason = it })
    }
}

/** Guests, note, tab label, customer name and phone, address and delivery fee of the order. */
@Composable
private fun OrderInfoDialog(o: Order, scope: CoroutineScope, onDismiss: () -> Unit) {
    val guests = remember { mutableIntStateOf(o.guests) }
    val note = remember { mutableStateOf(o.note) }
    val tab = remember { mutableStateOf(o.tabName) }
    val name = remember { mutableStateOf(o.customerName) }
    val phone = remember { mutableStateOf(o.customerPhone) }
    val address = remember { mutableStateOf(o.address) }
    val fee = remember { mutableStateOf(o.deliveryFee) }
    FormDialog("Info order", onDismiss, onConfirm = {
        App.io(scope, "Disimpan") { saveOrderInfo(o, guests, note, tab, name, phone, address, fee) }; onDismiss()
    }) {
        // Non-digits are dropped, and an empty field becomes 1 guest.
        if (o.type == OrderType.DINE_IN) Field("Jumlah tamu", "${guests.intValue}", { guests.intValue = it.filter(Char::isDigit).toIntOrNull() ?: 1 }, numeric = true)
        // Each field shows only for its order type, but saveOrderInfo always receives every
        // holder.
        if (o.type == OrderType.TAB) Field("Nama tab", tab.value, { tab.value = it })
        Field("Nama pelanggan", name.value, { name.value = it })
        Field("No. HP", phone.value, { phone.value = it }, numeric = true)
        if (o.type == OrderType.DELIVERY) {
            Field("Alamat", address.value, { address.value = it }, lines = 2)
            MoneyField("Ongkir", fee.value) { fee.value = it }
        }
        Field("Catatan order", note.value, { note.value = it })
    }
}

/** The customer of the order: pick a known one, make a new one, or clear it. */
@Composable
private fun CustomerDialog(o: Order, scope: CoroutineScope, onNew: () -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val found by load(query) { App.repo.customers(query) }
    // types is kept as the State itself, not delegated, and is handed to each CustomerRow.
    val types = load { App.repo.memberTypes() }
    // Starts with the order's current customer, so confirm is enabled at once when one is set.
    val selected = remember { mutableStateOf(o.customerId) }
    FormDialog("Pelanggan order", onDismiss, onConfirm = {
        selected.value?.let { id -> App.io(scope) { assignCustomerById(o, id) } }; onDismiss()
    }, confirmEnabled = selected.value != null, confirmLabel = "Pilih") {
        Field("Cari nama / no. HP", query, { query = it })
        Row {
            GhostButton("Pelanggan baru", icon = Icons.Filled.Add, onClick = onNew)
            // Clearing is offered only when the order has a customer, and the dialog closes right
            // away.
            if (o.customerId != null) TextButton({ App.io(scope) { clearCustomer(o) }; onDismiss() }) { Text("Lepas pelanggan", color = C.red) }
        }
        // The result list is capped at 320dp high inside the dialog.
        LazyColumn(Modifier.heightIn(max = 320.dp)) {
            val list = found.orEmpty()
            items(list.size, key = { list[it].id }) { CustomerRow(list[it], types, selected) }
        }
    }
}

/** The order discount: one of the shop's discounts, or a typed percent or amount. */
@Composable
private fun DiscountDialog(o: Order, scope: CoroutineScope, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf(o.discName) }
    val kind = remember { mutableIntStateOf(o.discKind) }
    val value = remember { mutableStateOf(o.discValue) }
    // Only active, non-automatic discounts are offered as presets.
    val shop by load { App.repo.discounts().filter { it.active && !it.auto } }
    FormDialog("Diskon order", onDismiss, onConfirm = {
        App.io(scope) { applyOrderDiscount(o, name, kind, value) }; onDismiss()
    }, confirmEnabled = value.value > 0) {
        ChoiceRow {
            shop.orEmpty().forEach { d ->
                Choice(d.name, name.value == d.name) { name.value = d.name; kind.intValue = d.kind; value.value = d.value }
            }
        }
        ChoiceRow {
            Choice("Persen", kind.intValue == 0) { kind.intValue = 0 }
            Choice("Rupiah", kind.intValue == 1) { kind.intValue = 1 }
        }
        // Kind 0 is a typed percent and 1 a rupiah amount. The percent field shows 0 as empty.
        if (kind.intValue == 0) Field("Diskon %", if (value.value == 0L) "" else "${value.value}", { value.value = Money.parse(it) }, numeric = true)
        else MoneyField("Potongan", value.value) { value.value = it }
        Field("Nama diskon", name.value, { name.value = it })
        // Removing is offered only when the order already has a discount.
        if (o.discValue > 0) TextButton({ App.io(scope) { clearOrderDiscount(o) }; onDismiss() }) { Text("Hapus diskon", color = C.red) }
    }
}

/** Chooses how many of each line go to a new bill. */
@Composable
private fun SplitDialog(all: List<OrderItem>, onDismiss: () -> Unit, onSplit: (Map<Long, Int>) -> Unit) {
    // Maps a line id to how many units move to the new bill.
    val moves = remember { mutableStateMapOf<Long, Int>() }
    // Only positive counts are passed on, and confirm needs at least one.
    FormDialog("Pisah bill", onDismiss, onConfirm = { onSplit(moves.filterValues { it > 0 }); onDismiss() },
        confirmEnabled = moves.values.any { it > 0 }, confirmLabel = "Pisah") {
        Text("Jumlah yang dipindah ke bill baru", color = C.muted)
        // Voided lines cannot be split.
        all.filter { it.status != ItemStatus.VOID }.forEach { l ->
            val n = moves[l.id] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${l.name} (${l.qty})", Modifier.weight(1f))
                // Counts stay between 0 and the line's quantity, so a line of 3 can move 0 to 3
                // units.
                IconButton({ if (n > 0) moves[l.id] = n - 1 }) { Icon(Icons.Filled.Remove, "Kurangi ${l.name}") }
                Text("$n", fontWeight = FontWeight.Bold)
                IconButton({ if (n < l.qty) moves[l.id] = n + 1 }) { Icon(Icons.Filled.Add, "Pindahkan ${l.name}") }
            }
        }
    }
}

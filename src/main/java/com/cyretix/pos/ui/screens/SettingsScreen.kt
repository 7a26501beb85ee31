/*
 * Builds the settings area of the point-of-sale app: a list of pages taken from the Page enum, and
 * the editor for the page that is open. On a wide layout the list and the page sit side by side;
 * on a narrow one the open page replaces the list and gets a back button. Most editor pages follow
 * one pattern: load rows through load { App.repo... }, hold the record being edited in an
 * `editing` state, seed form fields from it with remember, and on confirm hand those MutableState
 * objects to a save helper inside App.io before clearing `editing`. An id of 0 marks a record that
 * is not yet stored, which switches the dialog title to its "new" form and hides the delete
 * button.
 */
package com.cyretix.pos.ui.screens

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.BuildConfig
import com.cyretix.pos.data.Category
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.Discount
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.MemberType
import com.cyretix.pos.data.Modifier as Mod
import com.cyretix.pos.data.ModifierGroup
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterConn
import com.cyretix.pos.data.PrinterKind
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.TableGroup
import com.cyretix.pos.data.User
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.print.Transport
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
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.SwitchRow
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import com.cyretix.pos.util.Backup
import kotlinx.coroutines.launch

/** Settings: the list of pages, and the page that is open. */
@Composable
fun SettingsSection() {
    // rememberSaveable keeps the open page across configuration changes such as rotation; Page is
    // an enum, and enums are Serializable, so the value can go into the saved state. Null means no
    // page is open.
    var page by rememberSaveable { mutableStateOf<Page?>(null) }
    val wide = isWide()
    Column(Modifier.fillMaxSize()) {
        PageHeader("Pengaturan", App.repo.deviceCode)
        Row(Modifier.fillMaxSize()) {
            // The list shows when the layout is wide or no page is open, so on a narrow screen
            // opening a page hides the list entirely. When wide it is fixed at 320dp so the page
            // column takes the rest of the row.
            if (wide || page == null) LazyColumn(if (wide) Modifier.width(320.dp).fillMaxHeight() else Modifier.fillMaxSize()) {
                // Rows are built by index over Page.entries, so the list follows the enum's
                // declaration order.
                items(Page.entries.size) { i ->
                    val p = Page.entries[i]
                    // The open page's row gets the surface background. The LICENSE entry never
                    // becomes the open page from here: its click sets App.licenseOpen instead of
                    // `page`.
                    Column(Modifier.fillMaxWidth().background(if (p == page) C.surface else C.bg)
                        .clickable { if (p == Page.LICENSE) App.licenseOpen = true else page = p }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(p.label, fontWeight = FontWeight.SemiBold, color = C.ink)
                        // The hint line is only drawn when the entry has one, so entries without a
                        // hint stay one line tall.
                        if (p.hint.isNotBlank()) Text(p.hint, color = C.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider(color = C.line)
                }
            }
            // let gives a non-null local p, so the when below switches on a definite Page.
            page?.let { p ->
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The back button only appears on narrow screens, because on wide ones the
                        // list stays visible for switching pages.
                        if (!wide) IconButton({ page = null }, content = backIcon)
                        Text(p.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    }
                    when (p) {
                        Page.PROFILE -> ProfilePage()
                        Page.TAX -> TaxPage()
                        Page.OPS -> OpsPage()
                        Page.NETWORK -> NetworkPage()
                        Page.PRINTER -> PrinterPage()
                        Page.CATEGORY -> CategoryPage()
                        Page.MENU -> MenuPage()
                        Page.MODIFIER -> ModifierPage()
                        Page.TABLE -> TablePage()
                        Page.USER -> UserPage()
                        Page.PAYMENT -> PaymentPage()
                        Page.DISCOUNT -> DiscountPage()
                        Page.MEMBER -> MemberPage()
                        Page.NOTES -> NotesPage()
                        Page.EXPENSE_CAT -> ExpenseCategoryPage()
                        Page.BACKUP -> BackupPage()
                        // A click never opens LICENSE as a page, so its branch is empty; it is
                        // there so the when covers every enum entry.
                        Page.LICENSE -> {}
                        // GUIDE and ABOUT share one composable, which checks p to add the guide
                        // button.
                        Page.GUIDE, Page.ABOUT -> AboutPage(p)
                    }
                }
            }
        }
    }
}

/** A row of a settings list that opens its editor. */
@Composable
private fun Line(title: String, sub: String = "", onClick: () -> Unit) {
    // padding sits after clickable in the chain, so the whole padded row is the touch target and
    // not just the text.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        // A blank sub leaves the row as a single line, as used for modifier options with no extra
        // price.
        if (sub.isNotBlank()) Text(sub, color = C.muted, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider(color = C.line)
}

/**
 * Edits the company's name, address, phone and receipt footer, then saves all four together.
 */
@Composable
private fun ProfilePage() {
    // Nothing is drawn until the company has loaded. Because this return comes before the remember
    // calls, those states are first created on a composition where co is non-null, so they start
    // from stored values rather than blanks.
    val co = load { App.repo.company() }.value ?: return
    val scope = rememberCoroutineScope()
    // remember has no key, so typed edits survive recomposition and are not overwritten if the
    // company record is loaded again while the page is open.
    val name = remember { mutableStateOf(co.name) }
    val address = remember { mutableStateOf(co.address) }
    val phone = remember { mutableStateOf(co.phone) }
    val footer = remember { mutableStateOf(co.footer) }
    Field("Nama usaha", name.value, { name.value = it })
    Field("Alamat", address.value, { address.value = it }, lines = 2)
    Field("Telepon", phone.value, { phone.value = it })
    Field("Footer struk", footer.value, { footer.value = it }, lines = 2)
    // The MutableState holders themselves are passed, so saveProfile reads whatever the fields
    // contain when it runs.
    PrimaryButton("Simpan") { App.io(scope, "Profil disimpan") { saveProfile(name, address, phone, footer) } }
}

/**
 * Edits tax, service charge, rounding and delivery fee settings, all saved in one call.
 */
@Composable
private fun TaxPage() {
    val co = load { App.repo.company() }.value ?: return
    val scope = rememberCoroutineScope()
    val taxName = remember { mutableStateOf(co.taxName) }
    // The stored rates are turned into text by Money.qty so they can sit in plain text fields; the
    // service rate below is handled the same way.
    val taxRate = remember { mutableStateOf(Money.qty(co.taxRate)) }
    val taxIncluded = remember { mutableStateOf(co.taxIncluded) }
    val serviceRate = remember { mutableStateOf(Money.qty(co.serviceRate)) }
    val dineInOnly = remember { mutableStateOf(co.serviceDineInOnly) }
    // The rounding unit and mode are kept as strings so they compare directly with the string keys
    // of the choice chips below.
    val unit = remember { mutableStateOf(co.roundingUnit.toString()) }
    val mode = remember { mutableStateOf(co.roundingMode.toString()) }
    val fee = remember { mutableStateOf(co.deliveryFee) }
    Field("Nama pajak", taxName.value, { taxName.value = it })
    Field("Pajak %", taxRate.value, { taxRate.value = it }, numeric = true)
    SwitchRow("Harga sudah termasuk pajak", taxIncluded.value) { taxIncluded.value = it }
    Field("Service %", serviceRate.value, { serviceRate.value = it }, numeric = true)
    SwitchRow("Service hanya untuk makan di tempat", dineInOnly.value) { dineInOnly.value = it }
    SectionLabel("Pembulatan")
    // Four preset units, with "0" labelled as no rounding. A stored unit outside the list, such as
    // 250, highlights no chip and is passed to the save helper unchanged unless another chip is
    // picked.
    ChoiceRow { listOf("0", "100", "500", "1000").forEach { u -> Choice(if (u == "0") "Tanpa" else u, unit.value == u) { unit.value = u } } }
    // The mode keys "0", "1" and "2" are what the form stores; each pairs with the label shown
    // beside it.
    ChoiceRow { listOf("0" to "Terdekat", "1" to "Ke atas", "2" to "Ke bawah").forEach { (k, l) -> Choice(l, mode.value == k) { mode.value = k } } }
    MoneyField("Ongkir delivery", fee.value) { fee.value = it }
    // Every field is handed over as its state holder; converting the text fields back to numbers
    // is left to saveTaxSettings.
    PrimaryButton("Simpan") { App.io(scope, "Disimpan") { saveTaxSettings(taxName, taxRate, taxIncluded, serviceRate, dineInOnly, unit, mode, fee) } }
}

/** Switches written straight to the company settings. */
@Composable
private fun OpsPage() {
    // The page is empty until the company record loads, as on the other company pages.
    val co = load { App.repo.company() }.value ?: return
    val scope = rememberCoroutineScope()
    // Each triple is a settings key, its switch label and the current value read from the loaded
    // company.
    listOf(
        Triple("auto_print_receipt", "Cetak struk otomatis setelah bayar", co.autoPrintReceipt),
        Triple("auto_kitchen", "Cetak tiket dapur otomatis saat kirim", co.autoKitchen),
        Triple("require_shift", "Wajib buka shift sebelum menerima pembayaran", co.requireShift),
        Triple("auto_backup", "Backup otomatis harian", co.autoBackup),
    ).forEach { (key, label, on) ->
        SwitchRow(label, on) { v -> App.io(scope) { App.repo.setSetting(key, if (v) "1" else "0") } }
    }
}

/**
 * Lists printers with a test print button, lets one receipt printer be marked as the receipt
 * printer, and edits or deletes a printer in a dialog.
 */
@Composable
private fun PrinterPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val printers by load { App.repo.printers() }
    // The receipt printer is known only by the id stored on the company record, loaded separately
    // from the printer list.
    val receiptId by load { App.repo.company().receiptPrinterId }
    var editing by remember { mutableStateOf<Printer?>(null) }
    // Opening the dialog with an id-0 receipt printer on LAN puts it in create mode.
    PrimaryButton("Printer baru") { editing = Printer(0, "", PrinterKind.RECEIPT, PrinterConn.LAN, "", 9100, 32, 1, false, true) }
    printers.orEmpty().forEach { p ->
        Line("${p.name}${if (p.id == receiptId) " · printer struk" else ""}", "${p.kind} · ${p.conn} ${p.address}${if (p.conn == PrinterConn.LAN) ":${p.port}" else ""}") { editing = p }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The test print runs in a new coroutine; testPrinter also receives the scope and
            // context.
            GhostButton("Tes cetak") { scope.launch { testPrinter(scope, ctx, p) } }
            // Only receipt-kind printers that are not already the receipt printer get the button
            // to become it.
            if (p.kind == PrinterKind.RECEIPT && p.id != receiptId) GhostButton("Jadikan printer struk") { App.io(scope) { setReceiptPrinterId(p) } }
        }
    }
    // Confirm, dismiss and delete all set `editing` to null. That removes this block and its
    // remembered fields, so the next opening seeds them afresh from the chosen printer.
    editing?.let { p ->
        val name = remember { mutableStateOf(p.name) }
        val kind = remember { mutableStateOf(p.kind) }
        val conn = remember { mutableStateOf(p.conn) }
        val address = remember { mutableStateOf(p.address) }
        // The port is edited as text; the field below strips non-digits, so it can be empty but
        // never holds letters.
        val port = remember { mutableStateOf(p.port.toString()) }
        val width = remember { mutableIntStateOf(p.width) }
        val copies = remember { mutableIntStateOf(p.copies) }
        val drawer = remember { mutableStateOf(p.openDrawer) }
        val active = remember { mutableStateOf(p.active) }
        // "Only this device" starts on when the printer already has a device value set.
        val here = remember { mutableStateOf(p.device.isNotBlank()) }
        // Permission is checked once when the dialog opens, and afterwards only updated from the
        // permission request's result.
        var btAllowed by remember { mutableStateOf(Transport.hasBtPermission(ctx)) }
        val askBt = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { btAllowed = it }
        // The dialog closes at once, without waiting for the save to finish.
        FormDialog(if (p.id == 0L) "Printer baru" else p.name, onDismiss = { editing = null }, onConfirm = {
            App.io(scope, "Printer disimpan") { savePrinterSettings(p, name, kind, conn, address, port, width, copies, drawer, active, here) }
            editing = null
        }, confirmEnabled = name.value.isNotBlank() && address.value.isNotBlank(), extra = {
            if (p.id != 0L) TextButton({ App.io(scope, "Dihapus") { deletePrinter(p) }; editing = null }, content = printerDeleteLabel)
        }) {
            Field("Nama", name.value, { name.value = it })
            ChoiceRow { listOf(PrinterKind.RECEIPT to "Struk", PrinterKind.KITCHEN to "Dapur", PrinterKind.BAR to "Bar").forEach { (k, l) -> Choice(l, kind.value == k) { kind.value = k } } }
            ChoiceRow { listOf(PrinterConn.LAN to "LAN / WiFi", PrinterConn.BT to "Bluetooth").forEach { (k, l) -> Choice(l, conn.value == k) { conn.value = k } } }
            if (conn.value == PrinterConn.LAN) {
                Field("Alamat IP", address.value, { address.value = it })
                Field("Port", port.value, { port.value = it.filter(Char::isDigit) }, numeric = true)
            } else {
                // LaunchedEffect(Unit) runs when the Bluetooth branch enters composition.
                // Switching to LAN and back re-enters it, so the BLUETOOTH_CONNECT request is made
                // again while permission is still missing.
                LaunchedEffect(Unit) { if (!btAllowed) askBt.launch(Manifest.permission.BLUETOOTH_CONNECT) }
                // Paired devices are listed only with permission. Picking one puts its MAC in the
                // address field, which still allows typing an address by hand.
                if (btAllowed) ChoiceRow { Transport.pairedDevices(ctx).forEach { (n, mac) -> Choice(n, address.value == mac) { address.value = mac } } }
                Field("Alamat Bluetooth (MAC)", address.value, { address.value = it })
            }
            // Paper width is either 32 or 48 columns, and copies range from 1 to 3 on the next
            // row.
            ChoiceRow { listOf(32, 48).forEach { w -> Choice("$w kolom", width.intValue == w) { width.intValue = w } } }
            ChoiceRow { (1..3).forEach { n -> Choice("$n salinan", copies.intValue == n) { copies.intValue = n } } }
            SwitchRow("Buka laci kas", drawer.value) { drawer.value = it }
            SwitchRow("Aktif", active.value) { active.value = it }
            SwitchRow("Hanya perangkat ini", here.value) { here.value = it }
        }
    }
}

/**
 * Lists categories and edits each one's name, colour, order, target printer and active flag.
 */
@Composable
private fun CategoryPage() {
    val scope = rememberCoroutineScope()
    val cats by load { App.repo.categories() }
    val printers by load { App.repo.printers() }
    var editing by remember { mutableStateOf<Category?>(null) }
    // A new category starts white and active, with its order set to the current count, which
    // places it after the existing ones; with 5 categories it gets 5.
    PrimaryButton("Kategori baru") { editing = Category(0, "", "#FFFFFF", cats.orEmpty().size, null, true) }
    cats.orEmpty().forEach { c -> Line(c.name, "${c.color}${if (!c.active) " · nonaktif" else ""}") { editing = c } }
    editing?.let { c ->
        val name = remember { mutableStateOf(c.name) }
        val color = remember { mutableStateOf(c.color) }
        // The order is edited as text and converted back by saveCategory.
        val sort = remember { mutableStateOf(c.sort.toString()) }
        // A null printerId means the category has no printer of its own and uses the default.
        val printer = remember { mutableStateOf(c.printerId) }
        val active = remember { mutableStateOf(c.active) }
        FormDialog(if (c.id == 0L) "Kategori baru" else c.name, onDismiss = { editing = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveCategory(c, name, color, sort, printer, active) }; editing = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (c.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteCategory(c) }; editing = null }, content = categoryDeleteLabel)
        }) {
            Field("Nama", name.value, { name.value = it })
            // Six preset colours are offered as hex strings. A stored colour outside the list
            // highlights no chip but is kept unless another is picked.
            ChoiceRow { listOf("#FFAB91", "#FFE57F", "#B2FF59", "#80D8FF", "#FF80AB", "#FFFFFF").forEach { h -> Choice(h, color.value == h) { color.value = h } } }
            Field("Urutan", sort.value, { sort.value = it }, numeric = true)
            SectionLabel("Printer tujuan")
            ChoiceRow {
                Choice("Bawaan", printer.value == null) { printer.value = null }
                // Receipt printers are left out, so a category can only be routed to kitchen or
                // bar printers.
                printers.orEmpty().filter { it.kind != PrinterKind.RECEIPT }.forEach { p -> Choice(p.name, printer.value == p.id) { printer.value = p.id } }
            }
            SwitchRow("Aktif", active.value) { active.value = it }
        }
    }
}

/**
 * Edits menu items: prices per order type, cost, barcode, modifiers, printer routing, flags and
 * photo.
 */
@Composable
private fun MenuPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items by load { App.repo.items() }
    val cats by load { App.repo.categories() }
    val groups by load { App.repo.modifierGroups() }
    val printers by load { App.repo.printers() }
    var editing by remember { mutableStateOf<Item?>(null) }
    PrimaryButton("Menu baru") {
        // A new item takes the first category, or null when none exist, and is ordered after the
        // current items.
        editing = Item(0, cats.orEmpty().firstOrNull()?.id, "", 0, 0, 0, 0, "", true, items.orEmpty().size, emptyList(), false, true, null, false)
    }
    // The subtitle shows price and cost (HPP) and flags sold-out items.
    items.orEmpty().forEach { i -> Line(i.name, "${Money.rp(i.price)} · HPP ${Money.rp(i.cost)}${if (i.soldOut) " · habis" else ""}") { editing = i } }
    editing?.let { i ->
        val mg = remember { mutableStateListOf<Long>().apply { addAll(i.modifierGroups) } }
        val name = remember { mutableStateOf(i.name) }
        val cat = remember { mutableStateOf(i.categoryId) }
        val price = remember { mutableStateOf(i.price) }
        val priceTa = remember { mutableStateOf(i.priceTakeaway) }
        val priceDl = remember { mutableStateOf(i.priceDelivery) }
        val cost = remember { mutableStateOf(i.cost) }
        val barcode = remember { mutableStateOf(i.barcode) }
        val sort = remember { mutableStateOf(i.sort.toString()) }
        val printer = remember { mutableStateOf(i.printerId) }
        val ask = remember { mutableStateOf(i.askPrice) }
        val disc = remember { mutableStateOf(i.discountable) }
        val active = remember { mutableStateOf(i.active) }
        val soldOut = remember { mutableStateOf(i.soldOut) }
        // photo stays null until a new image is picked; removePhoto records a request to drop the
        // current one.
        val photo = remember { mutableStateOf<Uri?>(null) }
        val removePhoto = remember { mutableStateOf(false) }
        // A cancelled pick returns null and changes nothing. A real pick clears removePhoto, so
        // the latest action wins.
        val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) { photo.value = uri; removePhoto.value = false } }
        FormDialog(if (i.id == 0L) "Menu baru" else i.name, onDismiss = { editing = null }, onConfirm = {
            App.io(scope, "Menu disimpan") {
                // The context is passed along with the picked Uri and the remove flag, which
                // submitItem needs for the photo.
                submitItem(mg, i, ctx, name, cat, price, priceTa, priceDl, cost, barcode, sort, printer, ask, disc, active, soldOut, photo, removePhoto)
            }
            editing = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (i.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteItem(i, ctx) }; editing = null }, content = itemDeleteLabel)
        }) {
            Field("Nama menu", name.value, { name.value = it })
            // There is no "no category" chip, so cat can only stay null if it started that way.
            ChoiceRow { cats.orEmpty().forEach { c -> Choice(c.name, cat.value == c.id) { cat.value = c.id } } }
            MoneyField("Harga makan di tempat", price.value) { price.value = it }
            MoneyField("Harga take away (0 = sama)", priceTa.value) { priceTa.value = it }
            MoneyField("Harga delivery (0 = sama)", priceDl.value) { priceDl.value = it }
            MoneyField("HPP", cost.value) { cost.value = it }
            Field("Barcode", barcode.value, { barcode.value = it })
            Field("Urutan", sort.value, { sort.value = it }, numeric = true)
            SectionLabel("Modifier")
            // Tapping a group adds or removes its id, so chips stay in step with mg; ids are kept
            // in the order they were toggled on.
            ChoiceRow { groups.orEmpty().forEach { g -> Choice(g.name, g.id in mg) { if (g.id in mg) mg.remove(g.id) else mg.add(g.id) } } }
            SectionLabel("Printer tujuan")
            ChoiceRow {
                // Null here means the item follows its category's printer; as with categories,
                // only non-receipt printers can be picked.
                Choice("Ikut kategori", printer.value == null) { printer.value = null }
                printers.orEmpty().filter { it.kind != PrinterKind.RECEIPT }.forEach { p -> Choice(p.name, printer.value == p.id) { printer.value = p.id } }
            }
            SwitchRow("Harga diisi saat order", ask.value) { ask.value = it }
            SwitchRow("Bisa didiskon", disc.value) { disc.value = it }
            SwitchRow("Aktif", active.value) { active.value = it }
            SwitchRow("Habis", soldOut.value) { soldOut.value = it }
            Row {
                // The picker accepts any image type.
                GhostButton(if (photo.value != null) "Foto dipilih" else "Pilih foto") { pick.launch("image/*") }
                // Remove is only offered for stored items. It sets the flag and drops any pending
                // pick, so a new photo and a removal are never both requested.
                if (i.id != 0L) TextButton({ removePhoto.value = true; photo.value = null }, content = photoDeleteLabel)
            }
        }
    }
}

/**
 * Lists modifier groups, each with its options, and edits groups and options in two separate
 * dialogs.
 */
@Composable
private fun ModifierPage() {
    val scope = rememberCoroutineScope()
    // Each group is paired with its own options, which means one modifiers() query per group.
    val groups by load { App.repo.modifierGroups().map { it to App.repo.modifiers(it.id) } }
    var group by remember { mutableStateOf<ModifierGroup?>(null) }
    var option by remember { mutableStateOf<Mod?>(null) }
    PrimaryButton("Grup baru") { group = ModifierGroup(0, "", 0, 1, groups.orEmpty().size) }
    groups.orEmpty().forEach { (g, mods) ->
        Panel {
            // The subtitle shows the group's minimum and maximum number of choices.
            Line(g.name, "pilih ${g.minSel}–${g.maxSel}") { group = g }
            // The extra price is only shown when it is above zero.
            mods.forEach { m -> Line("  ${m.name}", if (m.price > 0) "+${Money.rp(m.price)}" else "") { option = m } }
            // A new option is tied to this group's id and ordered after its existing options.
            TextButton({ option = Mod(0, g.id, "", 0, mods.size) }, content = addOptionLabel)
        }
    }
    group?.let { g ->
        val name = remember { mutableStateOf(g.name) }
        // Min and max are ints set only by the chips below: 0 to 2 for the minimum and 1 to 5 for
        // the maximum.
        val min = remember { mutableIntStateOf(g.minSel) }
        val max = remember { mutableIntStateOf(g.maxSel) }
        FormDialog(if (g.id == 0L) "Grup modifier baru" else g.name, onDismiss = { group = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveModifierGroup(g, name, min, max) }; group = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (g.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteModifierGroup(g) }; group = null }, content = modifierGroupDeleteLabel)
        }) {
            Field("Nama grup", name.value, { name.value = it })
            ChoiceRow { (0..2).forEach { n -> Choice("Min $n", min.intValue == n) { min.intValue = n } } }
            ChoiceRow { (1..5).forEach { n -> Choice("Maks $n", max.intValue == n) { max.intValue = n } } }
        }
    }
    // The option dialog has its own state, so it opens and closes independently of the group
    // dialog.
    option?.let { m ->
        val name = remember { mutableStateOf(m.name) }
        val price = remember { mutableStateOf(m.price) }
        FormDialog(if (m.id == 0L) "Opsi baru" else m.name, onDismiss = { option = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveModifier(m, name, price) }; option = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (m.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteModifier(m) }; option = null }, content = modifierDeleteLabel)
        }) {
            Field("Nama opsi", name.value, { name.value = it })
            MoneyField("Tambahan harga", price.value) { price.value = it }
        }
    }
}

/**
 * Manages dining areas and their tables through three dialogs: edit area, edit one table, and add
 * many tables at once.
 */
@Composable
private fun TablePage() {
    val scope = rememberCoroutineScope()
    // Each area is paired with its tables, one tables() query per area.
    val groups by load { App.repo.tableGroups().map { it to App.repo.tables(it.id) } }
    var area by remember { mutableStateOf<TableGroup?>(null) }
    var table by remember { mutableStateOf<DiningTable?>(null) }
    var many by remember { mutableStateOf<TableGroup?>(null) }
    PrimaryButton("Area baru") { area = TableGroup(0, "", groups.orEmpty().size) }
    groups.orEmpty().forEach { (g, tables) ->
        Panel {
            Line(g.name, "${tables.size} meja") { area = g }
            Text(tables.joinToString("  ") { it.name }, color = C.muted)
            Row {
                TextButton({ many = g }, content = addManyTablesLabel)
                // A new table is bound to this area and placed after its existing tables.
                TextButton({ table = DiningTable(0, g.id, "", 4, tables.size + 1) }, content = addTableLabel)
            }
            // Every chip is drawn unselected and only works as a button that opens that table's
            // editor.
            ChoiceRow { tables.forEach { t -> Choice(t.name, false) { table = t } } }
        }
    }
    area?.let { g ->
        val name = remember { mutableStateOf(g.name) }
        FormDialog(if (g.id == 0L) "Area baru" else g.name, onDismiss = { area = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveTableGroupName(g, name) }; area = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (g.id != 0L) TextButton({ App.io(scope, "Area dihapus") { deleteTableGroup(g) }; area = null }, content = tableGroupDeleteLabel)
        }) { Field("Nama area", name.value, { name.value = it }) }
    }
    table?.let { t ->
        val name = remember { mutableStateOf(t.name) }
        val seats = remember { mutableIntStateOf(t.seats) }
        FormDialog(if (t.id == 0L) "Meja baru" else "Meja ${t.name}", onDismiss = { table = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveDiningTable(t, name, seats) }; table = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (t.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteDiningTable(t) }; table = null }, content = tableDeleteLabel)
        }) {
            Field("Nama meja", name.value, { name.value = it })
            // Non-digits are stripped, and an empty or unparsable field becomes 1, so clearing the
            // field shows 1 rather than leaving it blank.
            Field("Kursi", "${seats.intValue}", { seats.intValue = it.filter(Char::isDigit).toIntOrNull() ?: 1 }, numeric = true)
        }
    }
    many?.let { g ->
        val count = remember { mutableIntStateOf(4) }
        val prefix = remember { mutableStateOf("") }
        FormDialog("Tambah meja di ${g.name}", onDismiss = { many = null }, onConfirm = {
            App.io(scope, "Meja ditambah") { addTables(g, count, prefix) }; many = null
        }, confirmEnabled = count.intValue > 0) {
            // Here an empty field becomes 0, which disables confirm, so at least one table must be
            // requested.
            Field("Jumlah meja", "${count.intValue}", { count.intValue = it.filter(Char::isDigit).toIntOrNull() ?: 0 }, numeric = true)
            Field("Awalan nama (mis. T)", prefix.value, { prefix.value = it })
        }
    }
}

/**
 * Edits users and their PINs, and sets permissions per role.
 */
@Composable
private fun UserPage() {
    val scope = rememberCoroutineScope()
    // users is kept as a State rather than delegated, because the holder is handed to
    // saveUserValidated.
    val users = load { App.repo.users() }
    // The editing state is also a plain holder because it goes to saveUserValidated. Confirm does
    // not clear it here, so the dialog stays open, with err shown, until that helper closes it.
    val editingState = remember { mutableStateOf<User?>(null) }
    val permRole = remember { mutableStateOf(Role.KASIR) }
    // The role is passed to load as well as to the query, so the switches show the permissions of
    // the chosen role.
    val perms by load(permRole.value) { App.repo.perms(permRole.value) }
    PrimaryButton("User baru") { editingState.value = User(0, "", "", Role.KASIR, 0, true) }
    users.value.orEmpty().forEach { u -> Line(u.name, "${u.role.label} · ${Money.rp(u.hourlyPay)}/jam${if (!u.active) " · nonaktif" else ""}") { editingState.value = u } }
    SectionLabel("Hak akses per role")
    // OWNER gets no chip, so its permissions cannot be edited here.
    ChoiceRow { Role.entries.filter { it != Role.OWNER }.forEach { r -> Choice(r.label, permRole.value == r) { permRole.value = r } } }
    // Each switch writes that permission for the selected role as soon as it is toggled.
    Perm.entries.forEach { p -> SwitchRow(p.label, p in perms.orEmpty()) { v -> App.io(scope) { setPerm(permRole, p, v) } } }
    editingState.value?.let { u ->
        val name = remember { mutableStateOf(u.name) }
        val pin = remember { mutableStateOf(u.pin) }
        val role = remember { mutableStateOf(u.role) }
        val pay = remember { mutableStateOf(u.hourlyPay) }
        val active = remember { mutableStateOf(u.active) }
        val err = remember { mutableStateOf("") }
        FormDialog(if (u.id == 0L) "User baru" else u.name, onDismiss = { editingState.value = null }, onConfirm = {
            scope.launch { saveUserValidated(scope, u, pin, users, err, name, role, pay, active, editingState) }
        }, confirmEnabled = name.value.isNotBlank() && pin.value.length >= 4) {
            Field("Nama", name.value, { name.value = it })
            // The PIN keeps digits only, capped at eight: typing "12a34567890" leaves "12345678".
            Field("PIN (min. 4 angka)", pin.value, { pin.value = it.filter(Char::isDigit).take(8) }, numeric = true)
            ChoiceRow { Role.entries.forEach { r -> Choice(r.label, role.value == r) { role.value = r } } }
            MoneyField("Gaji per jam", pay.value) { pay.value = it }
            SwitchRow("Aktif", active.value) { active.value = it }
            if (err.value.isNotBlank()) Text(err.value, color = C.red)
        }
    }
}

/**
 * Edits payment methods, each with a type, a cash-drawer flag, an active flag and an order.
 */
@Composable
private fun PaymentPage() {
    val scope = rememberCoroutineScope()
    val methods by load { App.repo.paymentMethods() }
    var editing by remember { mutableStateOf<PaymentMethod?>(null) }
    // A method's type is an index into this list of labels, so stored types must be between 0 and
    // 3.
    val types = listOf("Tunai", "Non-tunai", "Deposit", "Poin")
    PrimaryButton("Metode baru") { editing = PaymentMethod(0, "", 1, false, true, methods.orEmpty().size) }
    // The subtitle is the type's label, plus a marker when the method is inactive.
    methods.orEmpty().forEach { m -> Line(m.name, "${types[m.type]}${if (!m.active) " · nonaktif" else ""}") { editing = m } }
    editing?.let { m ->
        val name = remember { mutableStateOf(m.name) }
        val type = remember { mutableIntStateOf(m.type) }
        val drawer = remember { mutableStateOf(m.openDrawer) }
        val active = remember { mutableStateOf(m.active) }
        val sort = remember { mutableStateOf(m.sort.toString()) }
        FormDialog(if (m.id == 0L) "Metode baru" else m.name, onDismiss = { editing = null }, onConfirm = {
            App.io(scope, "Disimpan") { savePaymentMethod(m, name, type, drawer, active, sort) }; editing = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (m.id != 0L) TextButton({ App.io(scope, "Dihapus") { deletePaymentMethod(m) }; editing = null }, content = paymentMethodDeleteLabel)
        }) {
            Field("Nama", name.value, { name.value = it })
            // The chip's index is the type stored, so the label order here fixes what each number
            // means.
            ChoiceRow { types.forEachIndexed { t, l -> Choice(l, type.intValue == t) { type.intValue = t } } }
            SwitchRow("Buka laci kas", drawer.value) { drawer.value = it }
            SwitchRow("Aktif", active.value) { active.value = it }
            Field("Urutan", sort.value, { sort.value = it }, numeric = true)
        }
    }
}

/**
 * Edits discounts: percent or fixed amount, whole bill or chosen items, with an automatic day and
 * time window.
 */
@Composable
private fun DiscountPage() {
    val scope = rememberCoroutineScope()
    val discounts by load { App.repo.discounts() }
    val items by load { App.repo.items() }
    var editing by remember { mutableStateOf<Discount?>(null) }
    PrimaryButton("Diskon baru") { editing = Discount(0, "", 0, 0, 0, false, "1234567", "", "", emptyList(), true) }
    // Kind 0 shows the value as a percentage and any other kind as rupiah; auto discounts also
    // show their time window.
    discounts.orEmpty().forEach { d -> Line(d.name, "${if (d.kind == 0) "${d.value}%" else Money.rp(d.value)}${if (d.auto) " · otomatis ${d.startTime}–${d.endTime}" else ""}") { editing = d } }
    editing?.let { d ->
        val ids = remember { mutableStateListOf<Long>().apply { addAll(d.itemIds) } }
        val name = remember { mutableStateOf(d.name) }
        val kind = remember { mutableIntStateOf(d.kind) }
        val value = remember { mutableStateOf(d.value) }
        val scopeOf = remember { mutableIntStateOf(d.scope) }
        val days = remember { mutableStateOf(d.days) }
        val start = remember { mutableStateOf(d.startTime) }
        val end = remember { mutableStateOf(d.endTime) }
        val active = remember { mutableStateOf(d.active) }
        FormDialog(if (d.id == 0L) "Diskon baru" else d.name, onDismiss = { editing = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveDiscount(d, ids, name, kind, value, scopeOf, days, start, end, active) }; editing = null
        }, confirmEnabled = name.value.isNotBlank() && value.value > 0, extra = {
            if (d.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteDiscount(d) }; editing = null }, content = discountDeleteLabel)
        }) {
            Field("Nama", name.value, { name.value = it })
            ChoiceRow { Choice("Persen", kind.intValue == 0) { kind.intValue = 0 }; Choice("Rupiah", kind.intValue == 1) { kind.intValue = 1 } }
            // A percent value of 0 shows as an empty field. Typed text goes through Money.parse,
            // and confirm stays disabled until the value is above zero.
            if (kind.intValue == 0) Field("Diskon %", if (value.value == 0L) "" else "${value.value}", { value.value = Money.parse(it) }, numeric = true)
            else MoneyField("Potongan", value.value) { value.value = it }
            ChoiceRow { Choice("Seluruh bill", scopeOf.intValue == 0) { scopeOf.intValue = 0 }; Choice("Menu tertentu", scopeOf.intValue == 1) { scopeOf.intValue = 1 } }
            // Item chips only appear for scope 1. Ids chosen earlier stay in the list, and go to
            // saveDiscount, even after switching back to the whole bill.
            if (scopeOf.intValue == 1) ChoiceRow { items.orEmpty().forEach { i -> Choice(i.name, i.id in ids) { if (i.id in ids) ids.remove(i.id) else ids.add(i.id) } } }
            // Unlike the other fields, this switch replaces `editing` with a copy. The remembered
            // fields have no key, so they keep their edits, and saveDiscount receives the copied d
            // with its new auto value.
            SwitchRow("Otomatis", d.auto) { editing = d.copy(auto = it) }
            // Only the digits 1 to 7 are kept, so "1,35" becomes "135".
            Field("Hari (1=Sen … 7=Min)", days.value, { days.value = it.filter { c -> c in '1'..'7' } }, numeric = true)
            // Start and end times are free text; nothing here checks the HH:mm form.
            Row { Field("Mulai (HH:mm)", start.value, { start.value = it }, Modifier.weight(1f)); Field("Selesai (HH:mm)", end.value, { end.value = it }, Modifier.weight(1f)) }
            SwitchRow("Aktif", active.value) { active.value = it }
        }
    }
}

/**
 * Edits member types: name, discount percentage, spend needed per point and the value of a point.
 */
@Composable
private fun MemberPage() {
    val scope = rememberCoroutineScope()
    val types by load { App.repo.memberTypes() }
    var editing by remember { mutableStateOf<MemberType?>(null) }
    PrimaryButton("Tipe baru") { editing = MemberType(0, "", 0, 10000, 100) }
    // The subtitle shows the discount percentage, the spend that earns one point and what one
    // point is worth.
    types.orEmpty().forEach { t -> Line(t.name, "diskon ${t.discountPct}% · 1 poin per ${Money.rp(t.earnPer)} · 1 poin = ${Money.rp(t.pointValue)}") { editing = t } }
    editing?.let { t ->
        val name = remember { mutableStateOf(t.name) }
        // The discount percentage is edited as digit-only text and handed to saveMemberType as a
        // string.
        val disc = remember { mutableStateOf(t.discountPct.toString()) }
        val earn = remember { mutableStateOf(t.earnPer) }
        val value = remember { mutableStateOf(t.pointValue) }
        FormDialog(if (t.id == 0L) "Tipe member baru" else t.name, onDismiss = { editing = null }, onConfirm = {
            App.io(scope, "Disimpan") { saveMemberType(t, name, disc, earn, value) }; editing = null
        }, confirmEnabled = name.value.isNotBlank(), extra = {
            if (t.id != 0L) TextButton({ App.io(scope, "Dihapus") { deleteMemberType(t) }; editing = null }, content = memberTypeDeleteLabel)
        }) {
            Field("Nama", name.value, { name.value = it })
            Field("Diskon %", disc.value, { disc.value = it.filter(Char::isDigit) }, numeric = true)
            MoneyField("Belanja per 1 poin", earn.value) { earn.value = it }
            MoneyField("Nilai 1 poin", value.value) { value.value = it }
        }
    }
}

/**
 * Keeps two lists of preset notes, kitchen notes and cancellation reasons, each with add and
 * delete.
 */
@Composable
private fun NotesPage() {
    val scope = rememberCoroutineScope()
    listOf("DAPUR" to "Catatan dapur", "VOID" to "Alasan batal").forEach { (kind, title) ->
        val notes by load(kind) { App.repo.notes(kind) }
        var text by remember { mutableStateOf("") }
        SectionLabel(title)
        notes.orEmpty().forEach { n ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(n.text, Modifier.weight(1f))
                TextButton({ App.io(scope) { deleteNote(n) } }, content = noteDeleteLabel)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field("Catatan baru", text, { text = it }, Modifier.weight(1f))
            // Text is trimmed and blank input is ignored, but the field is cleared either way.
            TextButton({ val t = text.trim(); if (t.isNotBlank()) App.io(scope) { saveNote(kind, t) }; text = "" }, content = addNoteLabel)
        }
    }
}

/**
 * A flat list of expense categories with delete buttons and one field to add a new one.
 */
@Composable
private fun ExpenseCategoryPage() {
    val scope = rememberCoroutineScope()
    val cats by load { App.repo.expenseCategories() }
    var text by remember { mutableStateOf("") }
    // Each entry is taken apart into its id, used for delete, and its name, used for display.
    cats.orEmpty().forEach { (id, name) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f))
            TextButton({ App.io(scope) { deleteExpenseCategory(id) } }, content = expenseCategoryDeleteLabel)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Field("Kategori baru", text, { text = it }, Modifier.weight(1f))
        // As with notes, the name is trimmed, blank input is skipped, and the field is always
        // cleared.
        TextButton({ val t = text.trim(); if (t.isNotBlank()) App.io(scope) { saveExpenseCategory(t) }; text = "" }, content = addExpenseCategoryLabel)
    }
}

/**
 * Creates local backups, exports to a user-chosen file, and restores from a chosen file or from a
 * saved automatic backup.
 */
@Composable
private fun BackupPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list of saved backups is read once, when the page opens; the state holder goes to
    // backupLocalJob so a new backup can update it.
    val files = remember { mutableStateOf(Backup.autoBackups(ctx)) }
    var restoring by remember { mutableStateOf<java.io.File?>(null) }
    // CreateDocument asks the user where to save, starting from Backup.suggestedName(); a
    // cancelled dialog returns null and nothing runs.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) scope.launch { exportBackupJob(scope, ctx, uri) }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreBackupJob(ctx, uri, scope) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PrimaryButton("Backup sekarang") { scope.launch { backupLocalJob(ctx, scope, files) } }
        GhostButton("Ekspor ke file") { export.launch(Backup.suggestedName()) }
        GhostButton("Pulihkan dari file") { restore.launch(arrayOf("*/*")) }
    }
    SectionLabel("Backup tersimpan")
    if (files.value.isEmpty()) Empty("Belum ada backup")
    files.value.forEach { f ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(f.name, fontWeight = FontWeight.SemiBold)
                // The size uses integer division, so 1536 bytes shows as 1 KB and a file under
                // 1024 bytes shows as 0 KB.
                Text("${Fmt.dateTime(f.lastModified())} · ${f.length() / 1024} KB", color = C.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Restoring a saved backup goes through a confirmation dialog first.
            TextButton({ restoring = f }, content = restoreLabel)
        }
    }
    restoring?.let { f ->
        ConfirmDialog("Pulihkan ${f.name}?", "Data sekarang diganti isi backup ini, lalu aplikasi dibuka ulang.", "Pulihkan", true,
            onDismiss = { restoring = null }) { scope.launch { restoreBackupFileJob(ctx, f, scope) } }
    }
}

/** The guide and the about page: what their Page entries say, with the app's name and version. */
@Composable
private fun AboutPage(p: Page) {
    val uri = LocalUriHandler.current
    // The wordmark is drawn on a dark box so it stays visible whatever the page background is.
    Box(Modifier.background(C.dark).padding(12.dp)) { RyPosWordmark() }
    // Falls back to a fixed description when the entry has no hint.
    Text(p.hint.ifBlank { "Aplikasi kasir restoran" }, color = C.muted)
    KV("Versi", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    KV("Kode perangkat", App.deviceCode, mono = true)
    // The license line only appears when App.license is set: an activated license shows its
    // package label, otherwise the trial's remaining days.
    App.license?.let { KV("Lisensi", if (it.activated) it.pkg.label else "Trial · sisa ${it.daysLeft} hari") }
    // The guide button only shows on GUIDE, and runCatching stops an exception from openUri, such
    // as no app able to open the link, from crashing the screen.
    if (p == Page.GUIDE) GhostButton("Buka panduan") { runCatching { uri.openUri("https://panduan.example") } }
}

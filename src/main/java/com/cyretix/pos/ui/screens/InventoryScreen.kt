/*
 * Compose screens for the inventory part of the point of sale: stock, recipes, purchases and
 * returns, stock counts, stock movements and vendors, each in its own tab. Each tab reads its rows
 * from App.repo through load and writes changes through App.io, using a coroutine scope from
 * rememberCoroutineScope. Dialogs follow one pattern. A nullable target or Boolean state opens a
 * form when set. An id of 0 marks a record not yet saved. Clearing the state removes the dialog
 * block from composition, which discards its remembered drafts. Numeric text typed by the user
 * goes through num, and many small helpers only read or write a MutableState.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.Purchase
import com.cyretix.pos.data.RecipeLine
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Vendor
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
import com.cyretix.pos.ui.PickDialog
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.RangeBar
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.SwitchRow
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rangeOf
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// jak koma dan titik keduanya dianggap pemisah desimal
internal fun num(s: String): Double = s.replace(',', '.').toDoubleOrNull() ?: 0.0

// Inventory section: a page header, a scrollable row of tabs, and the content of the selected tab.
@Composable
fun InventorySection() {
    // rememberSaveable keeps the selected tab index when the activity is recreated. The index is
    // the position in tabs below and picks the branch at the when.
    val tab = rememberSaveable { mutableStateOf(0) }
    // The order of these labels must match the branches of the when further down. Index 2 is both
    // "Pembelian" here and PurchaseTab there, so reordering one without the other shows the wrong
    // content.
    val tabs = listOf("Stok bahan", "Resep menu", "Pembelian", "Stok opname", "Mutasi", "Vendor")
    Column(Modifier.fillMaxSize()) {
        PageHeader(
            "Inventori",
            "Stok bahan otomatis berkurang sesuai resep setiap order lunas",
        )
        // edgePadding insets the first and last tab from the screen edges. The tab row scrolls
        // sideways when the six labels don't fit.
        ScrollableTabRow(selectedTabIndex = tab.value, containerColor = C.bg, edgePadding = 16.dp) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(t) })
            }
        }
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
            // The when has no else branch, so an index outside 0..5 leaves the content area empty.
            when (tab.value) {
                0 -> StockTab()
                1 -> RecipeTab()
                2 -> PurchaseTab()
                3 -> OpnameTab()
                4 -> MovesTab()
                5 -> VendorTab()
            }
        }
    }
}

// Saves every non-blank opname entry as a number, then clears the entered values.
private fun saveOpname(drafts: SnapshotStateMap<String, String>, scope: CoroutineScope) {
    // Blank entries are dropped, so ingredients the user didn't count are left out of the opname.
    // Non-blank text that num can't parse becomes 0.0 and is still sent. filterValues and
    // mapValues build a new map, so the block below keeps its entries after drafts is cleared.
    val items = drafts.filterValues { it.isNotBlank() }.mapValues { num(it.value) }
    // Each key is converted with toLong, so drafts must be keyed by the ingredient id as text. The
    // success message counts only the non-blank entries, for example "(3 bahan)" when three fields
    // were filled.
    App.io(scope, "Opname tersimpan (${items.size} bahan)") { App.repo.stockOpname(items.mapKeys { it.key.toLong() }, App.staff) }
    // This runs right after the save is handed to App.io, not after it finishes. Every field in
    // the list shows empty again even while the save is still in progress.
    drafts.clear()
}

/* ----------------------------- Riwayat / Laporan ----------------------------- */

@Composable
private fun MovesTab() {
    // The period is a pair of epoch-style bounds (first, second) and starts at the week range.
    // RangeBar below is also given Range.WEEK so its shown choice matches.
    val r = remember { mutableStateOf(rangeOf(Range.WEEK)) }
    // r.value is passed as the key of load, and loadMoves reads the same state for its bounds.
    val moves = load(r.value) { loadMoves(r) }
    // Maps the movement kind codes stored by the repo to display labels. Any code not listed here
    // falls back to the raw code in the title.
    val labels = mapOf(
        "BELI" to "Beli", "JUAL" to "Terjual", "REFUND" to "Refund", "RETUR" to "Retur",
        "OPNAME" to "Opname", "RUSAK" to "Rusak", "HILANG" to "Hilang",
        "PAKAI" to "Pemakaian", "TAMBAH" to "Tambah",
    )
    Column {
        RangeBar(Range.WEEK) { r.value = it }
        LazyColumn {
            // A null value, meaning nothing loaded yet, is treated as an empty list. The empty
            // message can therefore appear briefly before the first load completes.
            val movesData = moves.value ?: emptyList()
            if (movesData.isEmpty()) item {
                Empty("Belum ada pergerakan stok pada periode ini.", Icons.Default.Inventory2)
            }
            // Keys are the movement ids, so each id must be unique within the list or LazyColumn
            // throws.
            items(movesData, key = { it.id }) { m ->
                ListCard(
                    title = "${m.ingredientName} · ${labels[m.kind] ?: m.kind}",
                    right = "${Money.qty(m.qty)} ${m.unit}",
                    sub = "${m.note} • ${Fmt.dateTime(m.at)}",
                )
            }
        }
    }
}

/**
 * Reads the range at call time; the null first argument is passed through unchanged to stockMoves
 * alongside the two bounds.
 */
private fun loadMoves(r: MutableState<Pair<Long, Long>>) =
    App.repo.stockMoves(null, r.value.first, r.value.second)

/** One row of a list: a title with its figure at the right, and a line below. */
@Composable
private fun ListCard(title: String, right: String, sub: String) {
    // The weighted column takes all width left over after the right-hand figure. This keeps the
    // figure pinned to the end of the row whatever the title length.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(sub, color = C.muted, style = MaterialTheme.typography.bodySmall)
        }
        Text(right, fontWeight = FontWeight.Bold)
    }
    // The divider is drawn after every card, including the last one.
    HorizontalDivider(color = C.line)
}

// Stock tab: a search field, an add button, the total stock value, the low-stock count,
// the ingredient list, and the dialogs for editing, deleting and adjusting an ingredient.
@Composable
private fun StockTab() {
    // The scope is cancelled when StockTab leaves composition, for example on switching tabs. Work
    // started through App.io with this scope is tied to that lifetime.
    val scope = rememberCoroutineScope()
    // The search text survives recreation, and load below is keyed on it, so each edit of q is a
    // new query to App.repo.ingredients.
    var q by rememberSaveable { mutableStateOf("") }
    val list by load(q) { App.repo.ingredients(q) }
    // null means no edit dialog. An Ingredient with id 0 means the "new ingredient" form, and any
    // other value edits that saved ingredient.
    val editState = remember { mutableStateOf<Ingredient?>(null) }
    // null means no adjust dialog. Otherwise it holds the ingredient whose stock is being
    // corrected.
    val adjustState = remember { mutableStateOf<Ingredient?>(null) }
    val editTarget by editState
    val adjustTarget by adjustState

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) { Field("Cari bahan", q, { q = it }) }
            Spacer(Modifier.width(10.dp))
            PrimaryButton("Bahan baru", icon = Icons.Filled.Add) { startNewIngredient(editState) }
        }
        Spacer(Modifier.height(8.dp))
        // A list still loading (null) is treated as empty for the totals, the low-stock line and
        // the list itself.
        val ing = list ?: emptyList()
        Row(verticalAlignment = Alignment.Top) {
            // Negative stock is clamped to zero so it can't lower the total. For example, stock
            // 2.5 at cost 4000 adds 10000, while stock -3 at cost 1000 adds 0.
            val nilai = ing.sumOf { it.stock.coerceAtLeast(0.0) * it.costPerUnit }
            // The Double sum is rounded once here, not per ingredient, before formatting as
            // rupiah.
            KV("Nilai stok", Money.rp(nilai.roundToLong()), bold = true, valueColor = C.brass)
        }
        // Counts ingredients whose low flag is set. The color check below turns red exactly when
        // this count is above zero.
        val low = ing.count { it.low }
        Text(
            "$low bahan di bawah stok minimum",
            color = if (ing.any { it.low }) C.red else C.muted,
            style = MaterialTheme.typography.bodySmall
        )
        LazyColumn { ingredientList(ing, editState, adjustState) }
    }

    // The draft states below are created when this block enters composition and dropped when
    // editTarget returns to null. Each opening therefore starts from the ingredient's stored
    // values.
    editTarget?.let { ing ->
        val name = remember { mutableStateOf(ing.name) }
        val unit = remember { mutableStateOf(ing.unit) }
        // The stock draft starts blank and is only shown for a new ingredient. Existing stock is
        // changed elsewhere, as ingredientForm tells the user.
        val stock = remember { mutableStateOf("") }
        // The minimum is held as text formatted by Money.qty so the numeric field can edit it.
        val minStock = remember { mutableStateOf(Money.qty(ing.minStock)) }
        // costPerUnit is a Double, but MoneyField edits a Long, so the draft starts from the
        // rounded cost.
        val cost = remember { mutableStateOf(ing.costPerUnit.roundToLong()) }
        val deleteAsk = remember { mutableStateOf(false) }
        // A zero id titles the dialog as new. Confirm stays disabled until both name and unit hold
        // non-blank text.
        FormDialog(if (ing.id == 0L) "Bahan baru" else ing.name, onDismiss = { clearEditTarget(editState) },
            onConfirm = { saveIngredient(scope, ing, name, unit, stock, minStock, cost, editState) },
            confirmEnabled = name.value.isNotBlank() && unit.value.isNotBlank(), extra = { deleteButton(ing, deleteAsk) }) {
            ingredientForm(ing, name, unit, stock, minStock, cost)
        }
        // deleteAsk is remembered inside the edit block, so it resets whenever the edit dialog
        // closes. Confirming calls deleteIngredient, which also clears editState and closes both
        // dialogs.
        if (deleteAsk.value) ConfirmDialog("Hapus ${ing.name}?", "Bahan juga dihapus dari semua resep.", "Hapus", true,
            onDismiss = { hideFlag(deleteAsk) }) { deleteIngredient(scope, ing, editState) }
    }

    adjustTarget?.let { ing ->
        val mode = remember { mutableStateOf("RUSAK") }
        val amount = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        FormDialog("Sesuaikan ${ing.name}", onDismiss = { clearAdjustTarget(adjustState) },
            onConfirm = { applyAdjust(scope, amount, mode, ing, note, adjustState) }, confirmEnabled = num(amount.value) > 0.0) {
            adjustForm(ing, mode, amount, note)
        }
    }
}

fun newQueryState(): MutableState<String> = mutableStateOf("")
private fun queryOf(state: State<String>): String = state.value
/**
 * Queries the repo directly with the current text, outside load.
 */
fun ingredientsFor(state: State<String>): List<Ingredient> = App.repo.ingredients(queryOf(state))
private fun editTargetOf(state: State<Ingredient?>): Ingredient? = state.value
private fun adjustTargetOf(state: State<Ingredient?>): Ingredient? = state.value
fun onQueryEdited(state: MutableState<String>, it: String) = setState(state, it)
/**
 * Opens the form with a blank ingredient whose unit is "gr". The dialog treats it as new through
 * its zero id.
 */
fun startNewIngredient(state: MutableState<Ingredient?>) = setState(state, Ingredient(0, "", "gr", 0.0, 0.0, 0.0, true))

fun LazyListScope.ingredientList(
    list: List<Ingredient>,
    editing: MutableState<Ingredient?>,
    adjusting: MutableState<Ingredient?>
) {
    // With no ingredients, a placeholder row is added and items below then contributes zero rows.
    if (list.isEmpty()) item { Empty("Belum ada bahan") }
    // Rows are addressed by index into list and keyed by ingredient id. contentType is null for
    // every row.
    items(
        count = list.size,
        key = { list[it].id },
        contentType = { null },
        itemContent = { StockItemContent(list, editing, adjusting)(this, it) }
    )
}

fun draftName(state: State<String>): String = state.value
fun draftUnit(state: State<String>): String = state.value
fun draftStock(state: State<String>): String = state.value
fun draftMinimum(state: State<String>): String = state.value
fun draftPrice(state: State<Long>): Long = state.value
private fun setDraftPrice(state: MutableState<Long>, value: Long) { state.value = value }

/**
 * Fills a form dialog body with the ingredient fields. Each field reads its draft state and writes
 * back through setState, so the caller owns all draft values.
 */
@Composable
fun ColumnScope.ingredientForm(
    ingredient: Ingredient,
    name: MutableState<String>,
    unit: MutableState<String>,
    stock: MutableState<String>,
    minStock: MutableState<String>,
    cost: MutableState<Long>
) {
    Field("Nama bahan", draftName(name), { setState(name, it) })
    Field("Satuan stok", draftUnit(unit), { setState(unit, it) })
    ChoiceRow {
        // Tapping a chip overwrites the unit text. The unit field above still accepts any typed
        // unit, and a chip shows as selected only when the text matches it exactly.
        listOf("gr", "kg", "ml", "liter", "pcs", "ikat", "pack").forEach { choice ->
            Choice(choice, draftUnit(unit) == choice, onClick = { setState(unit, choice) })
        }
    }
    // Only a new ingredient, with id 0, gets a starting-stock field. An existing one shows its
    // current stock read-only.
    if (ingredient.id == 0L) {
        Field("Stok awal", draftStock(stock), { setState(stock, it) }, numeric = true)
    } else {
        Text("Stok sekarang ${Money.qty(ingredient.stock)} ${ingredient.unit} — ubah lewat Pembelian, Sesuaikan, atau Opname.", color = C.muted, style = MaterialTheme.typography.bodySmall)
    }
    Field("Stok minimum (peringatan)", draftMinimum(minStock), { setState(minStock, it) }, numeric = true)
    // The label uses the unit draft, so it follows the unit as the user types or picks a chip.
    MoneyField("Harga modal per ${draftUnit(unit)}", draftPrice(cost), { setDraftPrice(cost, it) })
}

private fun flagOf(state: State<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun clearEditTarget(state: MutableState<Ingredient?>) = setState(state, null)
fun saveIngredient(
    scope: CoroutineScope,
    ingredient: Ingredient,
    name: MutableState<String>,
    unit: MutableState<String>,
    stock: MutableState<String>,
    minStock: MutableState<String>,
    cost: MutableState<Long>,
    editing: MutableState<Ingredient?>
) {
    // The draft MutableState objects themselves are passed, so saveEditedIngredient reads their
    // values when the block runs. They stay reachable through the captured references after the
    // dialog below leaves composition.
    App.io(scope, "Disimpan") { saveEditedIngredient(ingredient, name, unit, stock, minStock, cost) }
    // Closes the dialog right after handing the save to App.io, without waiting for it to finish.
    setState(editing, null)
}

// Only saved ingredients can be deleted; the button raises the confirmation flag.
@Composable
fun deleteButton(ingredient: Ingredient, state: MutableState<Boolean>) {
    // A new ingredient, with id 0, has nothing stored to delete, so no button is shown.
    if (ingredient.id != 0L) {
        TextButton(onClick = { setFlag(state, true) }) { Text("Hapus", color = C.red) }
    }
}

fun hideFlag(state: MutableState<Boolean>) = setFlag(state, false)
fun deleteIngredient(scope: CoroutineScope, ingredient: Ingredient, state: MutableState<Ingredient?>) {
    // No message is given to App.io here, unlike the save and adjust paths.
    App.io(scope) { deleteStockIngredient(ingredient) }
    setState(state, null)
}

private fun amountOf(state: State<String>): String = state.value
fun modeOf(state: State<String>): String = state.value
fun noteOf(state: State<String>): String = state.value
fun clearAdjustTarget(state: MutableState<Ingredient?>) = setState(state, null)
fun applyAdjust(
    scope: CoroutineScope,
    amount: MutableState<String>,
    mode: MutableState<String>,
    ingredient: Ingredient,
    note: MutableState<String>,
    adjusting: MutableState<Ingredient?>
) {
    // Parsed with num, so "2,5" and "2.5" both give 2.5.
    val num = num(amountOf(amount))
    // Only "TAMBAH" adds stock; every other reason is sent as a negative change. For example,
    // reason "HILANG" with amount "2,5" gives d = -2.5.
    val d = if (modeOf(mode) == "TAMBAH") num else -num
    // The reason and note are passed as states, so applyStockAdjustment reads their values when
    // the block runs. The sign has already been applied to d.
    App.io(scope, "Stok disesuaikan") { applyStockAdjustment(ingredient, d, mode, note) }
    // The dialog closes at once, before the adjustment completes.
    setState(adjusting, null)
}

@Composable
fun ColumnScope.adjustForm(
    ingredient: Ingredient,
    mode: MutableState<String>,
    amount: MutableState<String>,
    note: MutableState<String>
) {
    Text("Stok sekarang ${Money.qty(ingredient.stock)} ${ingredient.unit}", color = C.muted)
    // The chips write the reason key into mode, and applyAdjust later reads that key to choose the
    // sign.
    ChoiceRow { ReasonChoices(mode) }
    // The field label carries the ingredient's unit, and the amount is in that unit.
    Field("Jumlah (${ingredient.unit})", amountOf(amount), { setState(amount, it) }, numeric = true)
    Field("Keterangan", noteOf(note), { setState(note, it) })
}

/** Sets a form field or a dialog target held in [state]. */
private fun <T> setState(state: MutableState<T>, value: T) { state.value = value }

// Choice row content for the stock adjustment reason; selecting an option stores its key.
@Composable
private fun RowScope.ReasonChoices(reason: MutableState<String>) {
    // Pairs of stored key and shown label. The key is what applyAdjust compares against "TAMBAH",
    // so keys must stay in step with that check.
    val options = listOf(
        "RUSAK" to "Rusak / basi",
        "HILANG" to "Hilang",
        "PAKAI" to "Pemakaian lain",
        "TAMBAH" to "Tambah (bonus)"
    )
    options.forEach { (key, label) ->
        Choice(label, reason.value == key) { reason.value = key }
    }
}

// onValueChange handler for a stock form text field: stores the typed text in its state.
private fun fieldSetter(field: MutableState<String>): (String) -> Unit = { field.value = it }

// Recipe tab: menu search, the selected item's recipe lines, its cost and margin, and the
// add-ingredient dialog.
@Composable
private fun RecipeTab() {
    // The scope is used both by App.io calls and by the direct launch in the add-ingredient
    // dialog.
    val scope = rememberCoroutineScope()
    var search by rememberSaveable { mutableStateOf("") }
    // Loads menu items matching the search text, with search as the key of load.
    val items by load(search) { App.repo.items(query = search) }
    // The selected item is kept as a state object so row builders and save helpers can change it
    // as well as this composable.
    val selectedState = remember { mutableStateOf<Item?>(null) }
    var selected by selectedState
    // Recipe lines and their cost are keyed on the selected id. With nothing selected they are an
    // empty list and 0.
    val recipe by load(selected?.id) { selected?.let { App.repo.recipe(it.id) } ?: emptyList() }
    val computedCost by load(selected?.id) { selected?.let { App.repo.recipeCost(it.id) } ?: 0L }
    // The ingredient list for the picker is loaded without a key.
    val ingredients by load { App.repo.ingredients() }
    val addOpenState = remember { mutableStateOf(false) }
    var addOpen by addOpenState

    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Field("Cari menu", search, { search = it })
            LazyColumn {
                val list = items ?: emptyList()
                // RecipeTabItem builds the row content from the list and the selection state. It
                // is invoked per index below with the lazy item scope.
                val row = RecipeTabItem(list, selectedState)
                items(list.size, key = { list[it].id }) { row(this, it) }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(
            Modifier.weight(1.2f).fillMaxHeight().verticalScroll(rememberScrollState()),
        ) {
            // The delegated selected is copied to a local val so it can be smart-cast to non-null
            // after the check.
            val sel = selected
            if (sel == null) {
                Empty("Pilih menu untuk mengatur resep")
                // Leaves the Column lambda early, so only the placeholder shows until a menu item
                // is picked.
                return@Column
            }
            Text(sel.name, style = MaterialTheme.typography.headlineSmall)
            // Shows the cost stored on the item, which can differ from the recipe cost computed
            // below until the user applies it.
            Text(
                "Harga jual ${Money.rp(sel.price)} · HPP tersimpan ${Money.rp(sel.cost)}",
                color = C.muted,
            )
            Spacer(Modifier.height(10.dp))
            (recipe ?: emptyList()).forEach { line ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(line.ingredientName, Modifier.weight(1f))
                    Text(
                        "${Money.qty(line.qty)} ${line.unit}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Deletes one recipe line by id through App.io, with no confirmation step and
                    // no message.
                    IconButton(onClick = { App.io(scope) { App.repo.deleteRecipeLine(line.id) } }) {
                        Icon(Icons.Filled.Delete, "Hapus bahan", tint = C.red)
                    }
                }
                HorizontalDivider(color = C.line)
            }
            // Covers both a recipe still loading (null) and one with no lines.
            if (recipe.isNullOrEmpty()) {
                Text("Belum ada resep — stok tidak dipotong untuk menu ini.", color = C.faint)
            }
            Spacer(Modifier.height(10.dp))
            val recipeCost = computedCost ?: 0L
            KV("HPP dari resep", Money.rp(recipeCost), true, C.brass)
            if (sel.price > 0 && recipeCost > 0) {
                // Integer arithmetic truncates the percentage. Price 25000 and recipe cost 9000
                // give 16000 * 100 / 25000 = 64. The price check above prevents division by zero,
                // and a cost above the price gives a negative margin.
                val margin = (sel.price - recipeCost) * 100 / sel.price
                KV("Margin", "$margin% · ${Money.rp(sel.price - recipeCost)}")
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton("Tambah bahan", icon = Icons.Filled.Add, onClick = { addOpen = true })
                // The button appears only when the recipe has a positive computed cost.
                if (recipeCost > 0) {
                    GhostButton(
                        "Pakai sebagai HPP menu",
                        onClick = {
                            saveIngredientLine(scope, sel, recipeCost, addOpenState)
                            selected = sel.copy(cost = recipeCost)
                        },
                    )
                }
            }
        }
    }

    // The add dialog shows only while an item is selected. Its remembered picked, quantity and
    // picker states are dropped whenever addOpen becomes false.
    if (addOpen) {
        selected?.let { sel ->
            var picked by remember { mutableStateOf<Ingredient?>(null) }
            var qtyText by remember { mutableStateOf("") }
            var pickerOpen by remember { mutableStateOf(false) }
            FormDialog(
                title = "Bahan untuk ${sel.name}",
                onDismiss = { addOpen = false },
                onConfirm = {
                    scope.launch {
                        // Nothing is saved without a picked ingredient. Confirm is disabled in
                        // that case anyway.
                        val ingredient = picked ?: return@launch
                        // The repo write runs on Dispatchers.IO and the coroutine resumes after it
                        // returns. Only item id, modifier id, ingredient id and quantity reach the
                        // repo through recipeLineSaveBlock.
                        withContext(Dispatchers.IO) { recipeLineSaveBlock(
                            RecipeLine(
                                id = 0, modifierId = null, itemId = sel.id,
                                ingredientId = ingredient.id,
                                ingredientName = ingredient.name,
                                qty = num(qtyText),
                                unit = ingredient.unit,
                            ),
                        ) }
                        // App.bump is called only after the write has finished.
                        App.bump()
                        // Unlike the other dialogs here, this one closes only after the save
                        // completes.
                        addOpen = false
                    }
                },
                confirmEnabled = picked != null && num(qtyText) > 0.0,
            ) {
                // Local copy of the delegated state so it can be smart-cast inside the else
                // branch.
                val chosen = picked
                if (chosen == null) {
                    OutlinedButton(onClick = { pickerOpen = true }) { Text("Pilih bahan") }
                } else {
                    OutlinedButton(onClick = { pickerOpen = true }) {
                        // Shows the picked ingredient with its cost per unit, rounded to whole
                        // rupiah.
                        Text("${chosen.name} · per ${chosen.unit} ${Money.rp(chosen.costPerUnit.roundToLong())}")
                    }
                }
                Field("Jumlah per porsi", qtyText, { qtyText = it })
            }
            if (pickerOpen) {
                // Lists the ingredients loaded above; picking sets picked, and pickerOpen is only
                // cleared through onDismiss.
                PickDialog(
                    title = "Pilih bahan",
                    items = ingredients ?: emptyList(),
                    label = { "${it.name} · stok ${Money.qty(it.stock)} ${it.unit}" },
                    sub = { "modal ${Money.rp(it.costPerUnit.roundToLong())}/${it.unit}" },
                    onDismiss = { pickerOpen = false },
                    onPick = { picked = it },
                )
            }
        }
    }
}

private fun newSearchState(): MutableState<String> = mutableStateOf("")

private fun searchText(state: MutableState<String>): String = state.value

/**
 * Queries the repo directly with the current search text, outside load.
 */
private fun searchedItems(state: MutableState<String>): List<Item> =
    App.repo.items(query = searchText(state))

private fun selectedItem(state: MutableState<Item?>): Item? = state.value

/** Resep item yang dipilih, kosong bila belum ada item terpilih. */
private fun recipeOf(state: MutableState<Item?>): List<RecipeLine> =
    selectedItem(state)?.let { App.repo.recipe(it.id) } ?: emptyList()

/** Biaya resep item terpilih, 0 bila belum ada item terpilih. */
private fun selectedRecipeCost(state: MutableState<Item?>): Long =
    selectedItem(state)?.let { App.repo.recipeCost(it.id) } ?: 0L

/**
 * Loads every ingredient with no filter.
 */
private fun ingredientList(): List<Ingredient> = App.repo.ingredients()

private fun dialogOpen(state: MutableState<Boolean>): Boolean = state.value

/** Buka atau tutup dialog form. */
private fun setDialogFlag(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun onSearchChanged(state: MutableState<String>, text: String) = setState(state, text)

/**
 * Adds one GhostButton per loaded item, keyed by id. Tapping a button makes that item the
 * selection.
 */
private fun LazyListScope.recipeItems(
    items: State<List<Item>?>,
    selected: MutableState<Item?>,
) {
    items(
        items = items.filteredItems() ?: emptyList(),
        key = Item::id,
    ) { item ->
        GhostButton(item.name, onClick = { selected.value = item })
    }
}

private fun saveRecipeLine(scope: CoroutineScope, line: RecipeLine) =
    App.io(scope) { recipeLineSaveBlock(line) }

/** Buka dialog form bahan resep. */
private fun openForm(state: MutableState<Boolean>) = setDialogFlag(state, true)


/**
 * The toast message carries the item name and the new cost.
 */
private fun saveIngredientLine(scope: CoroutineScope, base: Item, cost: Long, state: MutableState<Boolean>) =
    App.io(scope, "HPP ${base.name} = ${Money.rp(cost)}") {
        ingredientLineSaveBlock(base, cost, state)
    }

private fun selectedIngredient(state: MutableState<Ingredient?>): Ingredient? = state.value

private fun quantityText(state: MutableState<String>): String = state.value

private fun pickingOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPickingFlag(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun closeForm(state: MutableState<Boolean>) = setDialogFlag(state, false)

private fun submitRecipeLine(
    scope: CoroutineScope,
    item: Item,
    qtyText: MutableState<String>,
    selectedMaterial: MutableState<Ingredient?>,
    showForm: MutableState<Boolean>,
) {
    // The block reads the quantity text and the selected ingredient when it runs, not when this
    // function is called.
    App.io(scope) { recipeLineSubmitBlock(item, qtyText, selectedMaterial) }
    // Closes the form right away, before the save finishes.
    closeForm(showForm)
}

@Composable
private fun ColumnScope.formDialogBody(
    ingredient: MutableState<Ingredient?>,
    picking: MutableState<Boolean>,
    quantity: MutableState<String>,
) {
    // Shows the chosen ingredient's name, or the prompt while none is chosen. Tapping it opens the
    // picker.
    GhostButton(selectedIngredient(ingredient)?.name ?: "Pilih bahan", onClick = { openPicker(picking) })

    Field(
        label = "Jumlah per porsi (${selectedIngredient(ingredient)?.unit ?: "-"})",
        value = quantityText(quantity),
        onValueChange = { setState(quantity, it) },
        numeric = true,
    )
}

private fun openPicker(state: MutableState<Boolean>) = setPickingFlag(state, true)

private fun closePicker(state: MutableState<Boolean>) = setPickingFlag(state, false)

private fun Ingredient.ingredientLabel(): String =
    name


private fun pickIngredient(state: MutableState<Ingredient?>, ing: Ingredient) {
    setState(state, ing)
}

/**
 * Returns the loaded value as is, with no filtering applied; null while loading.
 */
private fun State<List<Item>?>.filteredItems(): List<Item>? = value
/**
 * Passes only the item, modifier, ingredient and quantity. The name and unit on the RecipeLine are
 * not sent.
 */
private fun recipeLineSaveBlock(line: RecipeLine) = App.repo.saveRecipeLine(line.itemId, line.modifierId, line.ingredientId, line.qty)
private fun recipeLineSubmitBlock(item: Item, qtyText: MutableState<String>, selectedMaterial: MutableState<Ingredient?>) {
    // Does nothing when no ingredient is selected. The quantity is parsed with num, so unparseable
    // text is saved as 0.0.
    selectedMaterial.value?.let { App.repo.saveRecipeLine(item.id, null, it.id, num(qtyText.value)) }
}
/** The recipe cost becomes the item's cost; the add-ingredient form closes. */
private fun ingredientLineSaveBlock(base: Item, cost: Long, state: MutableState<Boolean>) {
    // copy keeps every other field of the item and replaces only its cost.
    App.repo.saveItem(base.copy(cost = cost))
    // Closes the add-ingredient form after the item is saved.
    state.value = false
}

// ====================== PEMBELIAN & RETUR ======================

@Composable
fun PurchaseTab() {
    val scope = rememberCoroutineScope()
    // The purchase list starts on the month range. RangeBar below is also given Range.MONTH.
    val period = remember { mutableStateOf(rangeOf(Range.MONTH)) }
    // Reloads when the period changes, since period.value is the key of load.
    val purchases = load(period.value) { App.repo.purchases(period.value.first, period.value.second) }
    // Vendors and ingredients for the two pickers are loaded once, without a key.
    val vendors = load { App.repo.vendors() }
    val ingredients = load { App.repo.ingredients() }
    val formOpen = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { RangeBar(Range.MONTH) { period.value = it } }
            GhostButton("+ Pembelian", modifier = Modifier.padding(start = 6.dp)) { formOpen.value = true }
        }
        val rows = purchases.value ?: emptyList()
        // Sums each row's stored total as it is, return rows included.
        val totalVal = rows.sumOf { it.total }
        Text("${rows.size} transaksi · total ${Money.rp(totalVal)}", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (rows.isEmpty()) {
                item { Text("Belum ada pembelian pada periode ini.", color = C.muted, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 8.dp)) }
            }
            items(rows, key = { it.id }) { pu ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(C.surface2).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A purchase with a blank vendor name shows a dash.
                        val vname = pu.vendorName.ifBlank { "—" }
                        val retBadge = if (pu.kind == "RETUR") "   [RETUR]" else ""
                        Text("$vname$retBadge",
                            color = C.ink, fontSize = 13.sp)
                        if (pu.note.isNotBlank()) Text(pu.note, color = C.muted, fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Return rows are drawn in red, purchases in brass.
                        Text(Money.rp(pu.total), color = if (pu.kind == "RETUR") C.red else C.brass,
                            fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    // Everything remembered below belongs to this block, so closing the form discards the lines
    // and drafts. Each new form starts empty.
    if (formOpen.value) {
        val lines: SnapshotStateList<Repo.PurchaseLine> = remember { mutableStateListOf() }
        val pickVendor = remember { mutableStateOf<Vendor?>(null) }
        val isReturn = remember { mutableStateOf(false) }
        val note = remember { mutableStateOf("") }
        val showVendors = remember { mutableStateOf(false) }
        val showIngs = remember { mutableStateOf(false) }
        val addIng = remember { mutableStateOf<Ingredient?>(null) }
        val addQty = remember { mutableStateOf("") }
        val addLineTotal = remember { mutableStateOf(0L) }

        fun save() {
            // The toast text depends on whether the form is in return mode when save runs.
            App.io(scope, if (isReturn.value) "Retur dicatat, stok berkurang" else "Pembelian dicatat, stok bertambah") {
                // The recorder hands the repo a plain copy of the state list rather than the live
                // SnapshotStateList.
                PurchaseRecorder(lines, pickVendor, note, isReturn).record()
            }
            // The form closes right after the save is handed to App.io.
            formOpen.value = false
        }

        FormDialog(
            title = if (isReturn.value) "Retur Barang ke Vendor" else "Catat Pembelian",
            onDismiss = { formOpen.value = false },
            onConfirm = { save() },
            confirmEnabled = lines.isNotEmpty(),
        ) {
            SwitchRow("Retur (barang dikembalikan)", isReturn.value) { isReturn.value = it }
            GhostButton(pickVendor.value?.name ?: "Pilih vendor (opsional)") { showVendors.value = true }

            SectionLabel("Barang")
            // Each line shows its quantity in the ingredient's unit and its amount.
            lines.forEachIndexed { i, l ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${l.ingredient.name} · ${Money.qty(l.qty)} ${l.ingredient.unit}", modifier = Modifier.weight(1f))
                    // Recomputes the line amount from quantity and unit cost. For qty 3 with an
                    // entered total of 10000, unitCost is about 3333.33, and rounding the product
                    // gives back 10000.
                    Text(Money.rp((l.qty * l.unitCost).roundToLong()))
                    // The index i is captured from the current pass, and removing a line
                    // recomposes the list with new indices.
                    IconButton(onClick = { lines.removeAt(i) }) { Icon(Icons.Filled.Delete, null, tint = C.red, modifier = Modifier.size(16.dp)) }
                }
            }
            Panel(padding = 10.dp, color = C.surface2) {
                GhostButton(addIng.value?.name ?: "Pilih bahan") { showIngs.value = true }
                Spacer(Modifier.height(6.dp))
                // Satuan terisi otomatis (readonly); pengguna hanya isi JUMLAH + TOTAL HARGA BARIS.
                Field("Jumlah (${addIng.value?.unit ?: "-"})", addQty.value, { addQty.value = it }, numeric = true)
                Spacer(Modifier.height(6.dp))
                MoneyField("Total harga baris", addLineTotal.value, { addLineTotal.value = it })
                Spacer(Modifier.height(6.dp))
                // Enabled only with an ingredient picked and a positive quantity. addPurchaseLine
                // relies on both, through its !! and its quantity check. A total of 0 is allowed.
                PrimaryButton("Tambah baris", enabled = addIng.value != null && num(addQty.value) > 0) {
                    addPurchaseLine(lines, addQty, addIng, addLineTotal)
                }
            }

            // Sums the Double line amounts and rounds the whole total once for display.
            val total = lines.sumOf { it.qty * it.unitCost }
            KV("Total", Money.rp(total.roundToLong()), true, C.brass)
            Field("Catatan / no. nota", note.value, { note.value = it })
        }
        if (showVendors.value) {
            // Arguments in order: title, items, label, secondary line, dismiss handler, and the
            // pick handler as the trailing lambda.
            PickDialog("Pilih Vendor", vendors.value.orEmpty(), { vendorName(it) }, { vendorPhone(it) },
                { hideVendorPicker(showVendors) }) { selectVendor(pickVendor, it) }
        }
        if (showIngs.value) {
            PickDialog("Pilih Bahan", ingredients.value.orEmpty(), { ingredientName(it) }, { ingredientStockLabel(it) },
                { hideIngredientPicker(showIngs) }) { selectIngredient(addIng, it); addQty.value = "" }
        }
    }
}

private fun showIngredientPicker(state: MutableState<Boolean>) { state.value = true }
private fun setQtyText(state: MutableState<String>, it: String) { state.value = it }
private fun setTotal(state: MutableState<Long>, value: Long) { state.value = value }
private fun addPurchaseLine(
    list: SnapshotStateList<Repo.PurchaseLine>,
    qtyText: MutableState<String>,
    ingredient: MutableState<Ingredient?>,
    lineTotal: MutableState<Long>
) {
    val qty = num(qtyText.value)
    // Throws if no ingredient is picked, which the button's enabled check rules out.
    val ing = ingredient.value!!
    // unit cost derived from the entered total; zero when no quantity is given
    val unitCost = if (qty > 0) lineTotal.value / qty else 0.0
    list.add(Repo.PurchaseLine(ing, qty, unitCost))
    // Resets the add-line inputs so the next line starts blank.
    ingredient.value = null; qtyText.value = ""; lineTotal.value = 0
}
private fun setText(state: MutableState<String>, it: String) { state.value = it }
private fun vendorName(it: Vendor): String = it.name
private fun vendorPhone(it: Vendor): String = it.phone
private fun hideVendorPicker(state: MutableState<Boolean>) { state.value = false }
private fun selectVendor(state: MutableState<Vendor?>, it: Vendor) { state.value = it }
private fun ingredientName(it: Ingredient): String = it.name
/**
 * Builds the picker's second line from the current stock and unit.
 */
private fun ingredientStockLabel(it: Ingredient): String = "stok " + Money.qty(it.stock) + " " + it.unit
private fun hideIngredientPicker(state: MutableState<Boolean>) { state.value = false }
private fun selectIngredient(state: MutableState<Ingredient?>, it: Ingredient) { state.value = it }

@Composable
private fun OpnameTab() {
    val scope = rememberCoroutineScope()
    // Loaded once, without a key.
    val ingredients by load { App.repo.ingredients() }
    // Typed counts by key. saveOpname converts each key with toLong, so OpnameItemContent must
    // store entries under the ingredient id's text.
    val actual = remember { mutableStateMapOf<String, String>() }
    var confirm by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Isi hasil hitung fisik. Kosongkan bahan yang tidak dihitung.", color = C.muted, modifier = Modifier.weight(1f))
            // Saving is possible once any count is non-blank, and it goes through a confirmation
            // first.
            PrimaryButton("Simpan opname", enabled = actual.values.any { it.isNotBlank() }) { confirm = true }
        }
        LazyColumn {
            val list = ingredients ?: emptyList()
            val row = OpnameItemContent(list, actual)
            // The row builder is an extension invoked on the lazy item scope with the index.
            items(list.size, key = { list[it].id }) { with(row) { invoke(it) } }
        }
    }
    // Confirming saves every non-blank count and then clears all entries.
    if (confirm) ConfirmDialog("Simpan stok opname?", "Stok sistem akan diganti dengan hasil hitung fisik; selisih tercatat di mutasi.", "Simpan",
        onDismiss = { confirm = false }) {
        saveOpname(actual, scope)
    }
}

// ═════════════════════════════════════════════════════════════════════════
//  VENDOR TAB
// ═════════════════════════════════════════════════════════════════════════
@Composable
private fun VendorTab() {
    // Scope for vendor saves and deletes, cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    val vendors by load { App.repo.vendors() }
    // null means no dialog. A vendor with id 0 is new, and any other vendor is edited.
    val editingState = remember { mutableStateOf<Vendor?>(null) }
    var editing by editingState

    Column {
        PrimaryButton("Vendor baru", icon = Icons.Filled.Add) {
            // Opens the form with an empty vendor whose zero id marks it as new.
            editing = Vendor(id = 0L, name = "", contact = "", phone = "", address = "")
        }
        LazyColumn {
            val list = vendors ?: emptyList()
            if (list.isEmpty()) item { Empty("Belum ada vendor", Icons.Filled.LocalShipping) }
            // vendorItems gets the editing state so a row can open its vendor for editing.
            vendorItems(list, editingState)
        }
    }

    // The drafts are created when the dialog opens and dropped when editing returns to null.
    editing?.let { v ->
        val name = remember { mutableStateOf(v.name) }
        val contact = remember { mutableStateOf(v.contact) }
        val phone = remember { mutableStateOf(v.phone) }
        val address = remember { mutableStateOf(v.address) }
        FormDialog(
            title = if (v.id == 0L) "Vendor baru" else v.name,
            onDismiss = { editing = null },
            onConfirm = {
                App.io(scope, "Disimpan") { SaveVendorAction(v, name, contact, phone, address)() }
                editing = null
            },
            confirmEnabled = name.value.isNotBlank(),
            extra = {
                if (v.id != 0L) TextButton(onClick = {
                    App.io(scope, "Dihapus") { DeleteVendorAction(v)() }
                    editing = null
                }) { Text("Hapus", color = C.red) }
            }
        ) {
            VendorFormFields(name, contact, phone, address)
        }
    }
}

// Input fields of the vendor form dialog, each bound to its own state.
@Composable
internal fun ColumnScope.VendorFormFields(nameState: MutableState<String>, contactState: MutableState<String>, phoneState: MutableState<String>, addressState: MutableState<String>) {
    Field("Nama vendor", vendorName(nameState), { setVendorName(nameState, it) })
    Field("Kontak", vendorContact(contactState), { setVendorContact(contactState, it) })
    // The phone field uses the numeric keyboard flag.
    Field("No. HP", vendorPhone(phoneState), { setVendorPhone(phoneState, it) }, numeric = true)
    Field("Alamat", vendorAddress(addressState), { setVendorAddress(addressState, it) })
}

/**
 * This overload takes a state. The vendorName taking a Vendor above is chosen by argument type, so
 * both can share the name.
 */
private fun vendorName(state: MutableState<String>): String = state.value
private fun setVendorName(state: MutableState<String>, it: String) { state.value = it }
private fun vendorContact(state: MutableState<String>): String = state.value
private fun setVendorContact(state: MutableState<String>, it: String) { state.value = it }
private fun vendorPhone(state: MutableState<String>): String = state.value
private fun setVendorPhone(state: MutableState<String>, it: String) { state.value = it }
private fun vendorAddress(state: MutableState<String>): String = state.value
private fun setVendorAddress(state: MutableState<String>, it: String) { state.value = it }

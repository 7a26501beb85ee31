package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.ChoiceRow
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.MoneyField
import kotlinx.coroutines.CoroutineScope

fun newQueryState(): MutableState<String> = mutableStateOf("")
private fun queryOf(state: State<String>): String = state.value
fun ingredientsFor(state: State<String>): List<Ingredient> = App.repo.ingredients(queryOf(state))
private fun editTargetOf(state: State<Ingredient?>): Ingredient? = state.value
private fun adjustTargetOf(state: State<Ingredient?>): Ingredient? = state.value
fun onQueryEdited(state: MutableState<String>, it: String) = setQuery(state, it)
/**
 * Id 0 marks an ingredient that is not saved yet. The form asks for starting stock only when the
 * id is 0, and the delete button is hidden for it.
 */
fun startNewIngredient(state: MutableState<Ingredient?>) = setEditTarget(state, Ingredient(0, "", "gr", 0.0, 0.0, 0.0, true))

fun LazyListScope.ingredientList(
    list: List<Ingredient>,
    state: MutableState<Ingredient?>,
    state1: MutableState<Ingredient?>
) {
    // An empty list shows only the label, because zero items add nothing below it.
    if (list.isEmpty()) item { inventoryEmptyLabel() }
    // Items are keyed by ingredient id, so ids in the list must be unique. Compose rejects
    // duplicate keys.
    items(
        count = list.size,
        key = { list[it].id },
        contentType = { null },
        itemContent = ingredientItemContent(list, state, state1)
    )
}

fun draftName(state: State<String>): String = state.value
fun draftUnit(state: State<String>): String = state.value
fun draftStock(state: State<String>): String = state.value
fun draftMinimum(state: State<String>): String = state.value
fun draftPrice(state: State<Long>): Long = state.value
private fun setDraftPrice(state: MutableState<Long>, l: Long) { state.value = l }

@Composable
fun ColumnScope.ingredientForm(
    ingredient: Ingredient,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<Long>
) {
    val s = draftName(state)
    Field("Nama bahan", s, { setDraftName(state, it) })
    val s1 = draftUnit(state1)
    Field("Satuan stok", s1, { setDraftUnit(state1, it) })
    ChoiceRow {
        // These are shortcuts beside the free-text unit field. A chip is highlighted only when the
        // typed unit matches it exactly.
        listOf("gr", "kg", "ml", "liter", "pcs", "ikat", "pack").forEach { unit ->
            val matches = draftUnit(state1) == unit
            Choice(unit, matches, onClick = { setDraftUnit(state1, unit) })
        }
    }
    if (ingredient.id == 0L) {
        val s = draftStock(state2)
        Field("Stok awal", s, { setDraftStock(state2, it) }, numeric = true)
    } else {
        // A saved ingredient's stock is shown read-only here. It changes only through the other
        // stock flows, not through this form.
        Text("Stok sekarang ${Money.qty(ingredient.stock)} ${ingredient.unit} — ubah lewat Pembelian, Sesuaikan, atau Opname.", color = C.muted, style = MaterialTheme.typography.bodySmall)
    }
    val s2 = draftMinimum(state3)
    Field("Stok minimum (peringatan)", s2, { setDraftMinimum(state3, it) }, numeric = true)
    // The price label follows the unit draft, so changing the unit also changes what the price is
    // "per".
    val s3 = "Harga modal per ${draftUnit(state1)}"
    val l = draftPrice(state4)
    MoneyField(s3, l, { setDraftPrice(state4, it) })
}

private fun flagOf(state: State<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
fun clearEditTarget(state: MutableState<Ingredient?>) = setEditTarget(state, null)
fun saveIngredient(
    scope: CoroutineScope,
    ingredient: Ingredient,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<Long>,
    state5: MutableState<Ingredient?>
) {
    App.io(scope, "Disimpan") { saveIngredientBlock(ingredient, state, state1, state2, state3, state4) }
    // The form closes as soon as the save is handed to App.io.
    setEditTarget(state5, null)
}

// Only saved ingredients can be deleted; the button raises the confirmation flag.
@Composable
fun deleteButton(ingredient: Ingredient, state: MutableState<Boolean>) {
    if (ingredient.id != 0L) {
        TextButton(onClick = { setFlag(state, true) }) { deleteButtonLabel() }
    }
}

fun hideFlag(state: MutableState<Boolean>) = setFlag(state, false)
fun deleteIngredient(scope: CoroutineScope, ingredient: Ingredient, state: MutableState<Ingredient?>) {
    // Unlike save and adjust, no message text is passed here.
    App.io(scope) { deleteIngredientBlock(ingredient) }
    setEditTarget(state, null)
}

private fun amountOf(state: State<String>): String = state.value
fun modeOf(state: State<String>): String = state.value
fun noteOf(state: State<String>): String = state.value
fun clearAdjustTarget(state: MutableState<Ingredient?>) = setAdjustTarget(state, null)
fun applyAdjust(
    scope: CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<String>,
    ingredient: Ingredient,
    state2: MutableState<String>,
    state3: MutableState<Ingredient?>
) {
    val num = num(amountOf(state))
    // Only the exact mode "TAMBAH" adds. Any other mode subtracts, so an amount of "5" becomes a
    // change of -5.
    val d = if (modeOf(state1) == "TAMBAH") num else -num
    App.io(scope, "Stok disesuaikan") { adjustStockBlock(ingredient, d, state1, state2) }
    setAdjustTarget(state3, null)
}

@Composable
fun ColumnScope.adjustForm(
    ingredient: Ingredient,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>
) {
    Text("Stok sekarang ${Money.qty(ingredient.stock)} ${ingredient.unit}", color = C.muted)
    ChoiceRow { adjustModeChoices(state) }
    val s = "Jumlah (${ingredient.unit})"
    val s1 = amountOf(state1)
    Field(s, s1, { setAdjustAmount(state1, it) }, numeric = true)
    val s2 = noteOf(state2)
    Field("Keterangan", s2, { setAdjustNote(state2, it) })
}

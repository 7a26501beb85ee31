/*
 * Saves an item edited in a form, then applies any pending photo change. Each form value is read
 * from its state holder and copied onto the Item, and the id returned by the repository then keys
 * the photo save or delete.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Item
import com.cyretix.pos.ui.Photos

fun submitItem(
    mg: SnapshotStateList<Long>,
    i: Item,
    ctx: Context,
    name: MutableState<String>,
    cat: MutableState<Long?>,
    price: MutableState<Long>,
    priceTa: MutableState<Long>,
    priceDl: MutableState<Long>,
    cost: MutableState<Long>,
    barcode: MutableState<String>,
    sort: MutableState<String>,
    printer: MutableState<Long?>,
    ask: MutableState<Boolean>,
    disc: MutableState<Boolean>,
    active: MutableState<Boolean>,
    soldOut: MutableState<Boolean>,
    newPhoto: MutableState<Uri?>,
    removePhoto: MutableState<Boolean>,
) {
    // Name and barcode are trimmed, sort text that fails toIntOrNull becomes 0, and mg is copied
    // to a plain list.
    val savedId = App.repo.saveItem(
        i.copy(
            name = name.value.trim(),
            categoryId = cat.value,
            price = price.value,
            priceTakeaway = priceTa.value,
            priceDelivery = priceDl.value,
            cost = cost.value,
            barcode = barcode.value.trim(),
            sort = sort.value.toIntOrNull() ?: 0,
            modifierGroups = mg.toList(),
            printerId = printer.value,
            askPrice = ask.value,
            discountable = disc.value,
            active = active.value,
            soldOut = soldOut.value,
        )
    )
    // Photo changes are applied under the id returned by the save.
    newPhoto.value?.let { Photos.save(ctx, savedId, it) }
    // Runs after any new photo save, so if both are set the photo just saved is deleted.
    if (removePhoto.value) Photos.delete(ctx, savedId)
}

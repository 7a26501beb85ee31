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
    nameDelegate: MutableState<String>,
    catDelegate: MutableState<Long?>,
    priceDelegate: MutableState<Long>,
    priceTaDelegate: MutableState<Long>,
    priceDlDelegate: MutableState<Long>,
    costDelegate: MutableState<Long>,
    barcodeDelegate: MutableState<String>,
    sortDelegate: MutableState<String>,
    printerDelegate: MutableState<Long?>,
    askDelegate: MutableState<Boolean>,
    discDelegate: MutableState<Boolean>,
    activeDelegate: MutableState<Boolean>,
    soldOutDelegate: MutableState<Boolean>,
    newPhotoDelegate: MutableState<Uri?>,
    removePhotoDelegate: MutableState<Boolean>,
) {
    // Name and barcode are trimmed, and a non-numeric sort becomes 0. The group ids are copied
    // from the live list.
    val savedId = App.repo.saveItem(
        i.copy(
            name = nameDelegate.value.trim(),
            categoryId = catDelegate.value,
            price = priceDelegate.value,
            priceTakeaway = priceTaDelegate.value,
            priceDelivery = priceDlDelegate.value,
            cost = costDelegate.value,
            barcode = barcodeDelegate.value.trim(),
            sort = sortDelegate.value.toIntOrNull() ?: 0,
            modifierGroups = mg.toList(),
            printerId = printerDelegate.value,
            askPrice = askDelegate.value,
            discountable = discDelegate.value,
            active = activeDelegate.value,
            soldOut = soldOutDelegate.value,
        )
    )
    // Photo changes are applied under the id returned by the save.
    newPhotoDelegate.value?.let { Photos.save(ctx, savedId, it) }
    // This runs after any new photo is saved, so if both flags are set the photo just stored is
    // deleted.
    if (removePhotoDelegate.value) Photos.delete(ctx, savedId)
}

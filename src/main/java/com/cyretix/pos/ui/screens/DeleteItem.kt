/*
 * Deletes an item's repository row, then its stored photo under the same id.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Item
import com.cyretix.pos.ui.Photos

fun deleteItem(i: Item, ctx: Context) {
    App.repo.deleteItem(i.id)
    Photos.delete(ctx, i.id)
}

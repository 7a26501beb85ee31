/*
 * Renders one menu-grid tile. It looks up the item at the grid index and works out its category
 * colour, its price for the order's type and its current cart quantity, then passes these and two
 * callbacks to MenuTile. A tap hands the item to tapItem together with the shared modItem and
 * pricePrompt states. A long press toggles the item's sold-out flag through the repo.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.cyretix.pos.App
import com.cyretix.pos.data.Category
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C

import kotlinx.coroutines.CoroutineScope

/** Menu-grid tile bound to one Item. */
internal class OrderItemCell(
    private val items: List<Item>,
    private val cats: List<Category>,
    private val order: Order,
    private val qtyByItem: Map<Long, Int>,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val orderId: Long,
    private val modItem: MutableState<Item?>,
    private val pricePrompt: MutableState<Item?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyGridItemScope, i: Int) {
        // The index must be within items, or this throws.
        val item = items[i]
        val cat = cats.firstOrNull { c -> item.categoryId == c.id }
        // An item with no matching category, or a category whose colour is null, falls back to
        // white.
        val hex = cat?.color ?: "#FFFFFF"
        val acc = C.hex(hex)
        val price = item.priceFor(order.type)
        // An item that is not in the cart shows a quantity of 0.
        val cartQty = qtyByItem[item.id] ?: 0
        // Callbacks are remembered and only re-created when their captured values change.
        val onTap = remember(scope, repo, orderId, item) {
            {
                tapItem(scope, modItem, pricePrompt, repo, orderId, item)
            }
        }
        // Permission is not a key, because App.can is checked inside the lambda at press time.
        val onLong = remember(scope, item, repo) {
            {
                if (App.can(Perm.SETTINGS) || App.can(Perm.INVENTORY)) {
                    // The message is built from soldOut before the toggle, so it describes the new
                    // state.
                    val msg = if (item.soldOut) "${item.name} tersedia lagi" else "${item.name} ditandai habis"
                    App.io(scope, msg) { repo.setSoldOut(item.id, !item.soldOut) }
                }
            }
        }
        MenuTile(
            item = item,
            price = price,
            accent = acc,
            cartQty = cartQty,
            onTap = onTap,
            onLongPress = onLong,
        )
    }
}

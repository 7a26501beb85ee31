package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order

/** Remove the order-wide discount (kind 0/value 0). */
internal suspend fun clearOrderDiscount(order: Order) {
    // Uses the same setter as applying a discount, with kind and value both zero.
    App.repo.setOrderDiscount(order.id, "", 0, 0)
}

package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Order

/**
 * Save the order-wide Discount dialog's values. A blank name auto-derives from
 * the type ("NN%" for percent, "Potongan" for fixed amount).
 */
internal suspend fun applyOrderDiscount(
    order: Order,
    name: MutableState<String>,
    kind: MutableIntState,
    value: MutableState<Long>
) {
    // Kind 0 gives a percent name, e.g. value 15 gives "15%". Any other kind gives "Potongan".
    val dname = name.value.ifBlank {
        if (kind.intValue == 0) "${value.value}%" else "Potongan"
    }
    App.repo.setOrderDiscount(order.id, dname, kind.intValue, value.value)
}

package com.cyretix.pos.data

data class Item(
    val id: Long,
    val categoryId: Long?,
    val name: String,
    val price: Long,                 // satang — the dine-in price
    /** Takeaway price (satang); 0 = inherit [price]. */
    val priceTakeaway: Long,
    /** Delivery price (satang); 0 = inherit [price]. */
    val priceDelivery: Long,
    val cost: Long,
    val barcode: String,
    val active: Boolean,
    val sort: Int,
    val modifierGroups: List<Long>,
    val askPrice: Boolean,   // true = price is entered at the POS (มีราคา)
    val discountable: Boolean,
    val printerId: Long?,     // kitchen printer for THIS item's ticket
    val soldOut: Boolean,
) {
    /** The price that applies under [type] (dine-in when none is relevant or the
     *  configured one is 0). */
    fun priceFor(type: com.cyretix.pos.data.OrderType): Long = when (type) {
        // Zero or negative falls back to price, e.g. priceTakeaway 0 with price 4500 gives 4500.
        com.cyretix.pos.data.OrderType.TAKEAWAY -> priceTakeaway.takeIf { it > 0 } ?: price
        // Same fallback for delivery; only a positive priceDelivery overrides price.
        com.cyretix.pos.data.OrderType.DELIVERY -> priceDelivery.takeIf { it > 0 } ?: price
        else -> price
    }
}

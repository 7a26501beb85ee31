/*
 * Holds one order as an immutable record, with amounts as Long values and a display title derived
 * from the order type.
 */
package com.cyretix.pos.data

/**
 * Data-class equality and copy cover every constructor field; tableId, customerId, paidAt and
 * shiftId are the only nullable ones.
 */
data class Order(
    val id: Long, val number: String, val type: OrderType,
    val tableId: Long?, val tableName: String,
    val guests: Int, val customerId: Long?, val customerName: String, val customerPhone: String,
    val address: String, val tabName: String,
    val status: String, val waiter: String, val cashier: String,
    val createdAt: Long, val paidAt: Long?,
    val subtotal: Long, val discName: String, val discKind: Int, val discValue: Long, val discAmt: Long,
    val serviceRate: Double, val serviceAmt: Long, val taxRate: Double, val taxAmt: Long,
    val taxIncluded: Boolean, val deliveryFee: Long, val rounding: Long, val total: Long,
    val paid: Long, val change: Long, val cost: Long, val note: String,
    val deliveryStatus: Int, val driver: String,
    val voidReason: String, val voidedBy: String, val refundAmt: Long,
    val shiftId: Long?, val pointsEarned: Long,
) {
    /**
     * Recomputed on each access; the when has no else branch, so a new OrderType value needs a
     * branch here.
     */
    val title get() = when (type) {
        OrderType.DINE_IN  -> "Meja $tableName"
        // A blank name falls back to the order number; dine-in has no such fallback.
        OrderType.TAB      -> "Tab ${tabName.ifBlank { number }}"
        OrderType.DELIVERY -> "Delivery ${customerName.ifBlank { number }}"
        OrderType.TAKEAWAY -> "Take away ${customerName.ifBlank { number }}"
    }
}

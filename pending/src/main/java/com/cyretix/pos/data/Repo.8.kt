package com.cyretix.pos.data

// Nested data classes Row, ShiftSummary and Tender, which hold the figures and payment records used by the repository.
class Repo {

    data class Tender(val method: PaymentMethod, val amount: Long, val tendered: Long)

    /**
     * byMethod is a List of pairs, so its order is kept and labels may repeat.
     */
    data class ShiftSummary(
        val shift: Shift,
        val cashSales: Long,
        val cashIn: Long,
        val cashOut: Long,
        val expected: Long,
        val byMethod: List<Pair<String, Long>>,
        val orders: Long,
        val total: Long,
    )

    /**
     * extra defaults to 0, so rows built without it add nothing to any sum over extra.
     */
    data class Row(val label: String, val qty: Double, val amount: Long, val extra: Long = 0)
}

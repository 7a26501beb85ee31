package com.cyretix.pos.data

import java.util.Calendar
import kotlin.math.abs

class Repo(private val db: SqlDb) {

    // ===================================================================
    // STOK
    // ===================================================================

    /** Penyesuaian stok dalam satu transaksi. */
    fun adjustStock(ingredientId: Long, delta: Double, kind: String, note: String, staff: String) =
        db.transaction { moveStock(ingredientId, kind, delta, 0.0, "", note, staff) }

    /** Stok opname: set qty aktual per bahan. [counts] = ingredientId -> qty aktual. */
    fun stockOpname(counts: Map<Long, Double>, staff: String) = db.transaction {
        counts.forEach { (ingId, actual) ->
            val current = ingredientQty(ingId)
            // A negative delta means the actual count is below the recorded stock.
            val delta = actual - current
            // Differences within 1e-9 are floating-point noise, so a count equal to the current
            // stock records no movement.
            if (abs(delta) > 1e-9)
                moveStock(ingId, StockMovement.KIND_OPNAME, delta, 0.0, "", "Stok opname", staff)
        }
    }
    
    // ===================================================================
    // Tiket Dapur
    // ===================================================================
    data class KitchenTicket(val order: Order, val items: List<OrderItem>)

    companion object {
        /** Rentang [awal hari t, awal hari t + days - 1 ms]. */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            // This uses the device's default time zone.
            val c = Calendar.getInstance().apply { timeInMillis = t }
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            val from = c.timeInMillis
            // Adding calendar days rolls over months and years, and keeps midnight on days that
            // are not 24 hours long.
            c.add(Calendar.DAY_OF_MONTH, days)
            // The end is inclusive, ending 1 ms before the next midnight. For example, days = 1 at
            // 14:30 gives 00:00:00.000 to 23:59:59.999 of that day.
            return from to (c.timeInMillis - 1)
        }
    }

    data class PurchaseLine(val ingredient: Ingredient, val qty: Double, val unitCost: Double)
    data class Report(
        val from: Long,
        val to: Long,
        val orders: Long,
        val guests: Long,
        val gross: Long,
        val itemDisc: Long,
        val subtotal: Long,
        val discount: Long,
        val service: Long,
        val tax: Long,
        val delivery: Long,
        val rounding: Long,
        val total: Long,
        /** Harga pokok penjualan (HPP). */
        val cost: Long,
        val voidCount: Long,
        val voidAmount: Long,
        val voidItems: List<Row>,
        val expenses: Long,
        val byPayment: List<Row>,
        val byItem: List<Row>,
        val byCategory: List<Row>,
        val byType: List<Row>,
        val byStaff: List<Row>,
        val byHour: List<Row>,
        val byDay: List<Row>,
        val byExpense: List<Row>,
        val labor: Long,
    ) {
        /** Laba kotor = subtotal - diskon - HPP. */
        val grossProfit get() = subtotal - discount - cost
        /** Laba bersih = laba kotor - pengeluaran - biaya tenaga kerja. */
        val netProfit get() = grossProfit - expenses - labor
        /**
         * Integer division truncates: a total of 1000 over 3 orders gives 333. Zero orders gives
         * 0.
         */
        val avgPerOrder get() = if (orders > 0) total / orders else 0L
    }


}

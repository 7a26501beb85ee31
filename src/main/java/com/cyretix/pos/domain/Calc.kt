/*
 * Computes a bill in a fixed order: discount on discountable lines, service on the discounted
 * amount, tax extracted or added, delivery fee, then cash rounding. quickCash reuses the same
 * rounding to suggest tendered amounts.
 */
package com.cyretix.pos.domain

import kotlin.math.roundToLong

/** Pure bill math: discount, service, tax, delivery fee, then rounding. */
object Calc {
    fun compute(i: CalcInput): CalcResult {
        val subtotal = i.lines.sumOf { it.total }
        val discountableBase = i.lines.filter { it.discountable }.sumOf { it.total }

        val discAmt = if (i.discValue > 0)
            // Percent discount is capped at 100, so 10 on a 25,000 base gives 2,500. A nominal
            // discount is capped at the discountable base.
            if (i.discKind == 0) (discountableBase * minOf(i.discValue, 100) / 100.0).roundToLong()
            else minOf(i.discValue, discountableBase)
        else 0L

        val afterDisc = subtotal - discAmt
        val serviceAmt = (afterDisc * i.serviceRate / 100.0).roundToLong()

        var working = afterDisc + serviceAmt
        val taxAmt: Long
        if (i.taxIncluded) {
            // Tax-inclusive prices only extract the tax, leaving the amount unchanged: at rate 11,
            // a 111,000 amount yields 11,000 tax.
            taxAmt = (working * i.taxRate / (100.0 + i.taxRate)).roundToLong()
        } else {
            taxAmt = (working * i.taxRate / 100.0).roundToLong()
            working += taxAmt
        }
        working += i.deliveryFee

        val rawTotal = working
        val rounded = round(rawTotal, i.roundingUnit, i.roundingMode)
        return CalcResult(subtotal, discAmt, serviceAmt, taxAmt, i.deliveryFee, rounded - rawTotal, rounded)
    }

    fun round(amount: Long, unit: Long, mode: Int): Long {
        if (unit <= 1) return amount
        // floorMod keeps the remainder non-negative for negative amounts. Mode 0 rounds halves up,
        // so 12,500 with unit 1,000 becomes 13,000.
        val r = Math.floorMod(amount, unit)
        if (r == 0L) return amount
        return when (mode) {
            1 -> amount - r + unit
            2 -> amount - r
            else -> if (2 * r >= unit) amount - r + unit else amount - r
        }
    }

    /** Quick-cash denominations: exact, then the next handful above the total. */
    fun quickCash(total: Long): List<Long> {
        if (total <= 0) return emptyList()
        // The exact total is the smallest entry, and every other entry is above it, so the sorted
        // result starts with it and holds at most six amounts.
        val set = sortedSetOf(total)
        listOf(5_000L, 10_000L, 20_000L, 50_000L, 100_000L)
            .map { round(total, it, 1) }
            .filter { it > total }
            .forEach { set.add(it) }
        listOf(50_000L, 100_000L, 200_000L, 500_000L, 1_000_000L)
            .filter { it > total }
            .take(2)
            .forEach { set.add(it) }
        return set.take(6)
    }
}

/*
 * Formats rupiah amounts and quantities for display and parses typed money fields.
 */
package com.cyretix.pos.domain

import kotlin.math.abs
import kotlin.math.roundToLong

/** Rupiah formatting: Rp 12.500 with dot thousands separators. */
object Money {
    fun rp(v: Long): String {
        val sign = if (v < 0) "-" else ""
        return sign + "Rp " + dots(abs(v))
    }

    fun dots(v: Long): String {
        if (v < 0) return "-" + dots(-v)
        val s = v.toString()
        return buildString {
            for (i in s.indices) {
                // A dot goes before each digit whose count of remaining digits is a multiple of
                // three, so 1234567 becomes 1.234.567.
                if (i > 0 && (s.length - i) % 3 == 0) append('.')
                append(s[i])
            }
        }
    }

    /** Digits-only parse for money fields (max 13 digits). */
    fun parse(s: String): Long = s.filter { it.isDigit() }.take(13).toLongOrNull() ?: 0L

    /**
     * Fractions keep up to two decimals with trailing zeros and the separator trimmed, so 1.5
     * prints as 1.5.
     */
    fun qty(v: Double): String =
        if (v == v.roundToLong().toDouble()) "${v.roundToLong()}"
        else String.format("%.2f", v).trimEnd('0').trimEnd('.', ',')
}

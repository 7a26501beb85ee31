/*
 * Bill lines plus discount, service, tax, delivery and rounding settings for Calc.compute; a
 * rounding unit of 0 or 1 means no rounding.
 */
package com.cyretix.pos.domain

data class CalcInput(
    val lines: List<CalcLine>,
    val discKind: Int = 0,      // 0 = percent, 1 = nominal (Rp)
    val discValue: Long = 0,
    val serviceRate: Double = 0.0,
    val taxRate: Double = 0.0,
    val taxIncluded: Boolean = false,
    val deliveryFee: Long = 0,
    val roundingUnit: Long = 0, // 0 = none
    val roundingMode: Int = 0,  // 0 nearest, 1 up, 2 down
)

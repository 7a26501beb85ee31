package com.cyretix.pos.domain

/** One bill line reduced to what the calculator needs. */
data class CalcLine(val total: Long, val discountable: Boolean)

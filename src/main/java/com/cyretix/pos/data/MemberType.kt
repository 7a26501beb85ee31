/*
 * Immutable value holding a type's name, discountPct, earnPer and pointValue, with generated copy
 * and equality.
 */
package com.cyretix.pos.data

data class MemberType(
    val id: Long, val name: String, val discountPct: Int,
    val earnPer: Long, val pointValue: Long,
)

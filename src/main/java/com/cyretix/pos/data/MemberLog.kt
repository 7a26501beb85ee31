/*
 * Immutable value for one log entry, compared by all seven fields through data-class equality.
 */
package com.cyretix.pos.data

data class MemberLog(
    val id: Long, val kind: String, val amount: Long, val balance: Long,
    val ref: String, val at: Long, val staff: String,
)

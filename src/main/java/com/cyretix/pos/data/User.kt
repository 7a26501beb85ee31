/*
 * Holds a staff member's PIN, role, hourly rate and active flag.
 */
package com.cyretix.pos.data

data class User(
    val id: Long, val name: String, val pin: String,
    val role: Role, val hourlyPay: Long, val active: Boolean
)

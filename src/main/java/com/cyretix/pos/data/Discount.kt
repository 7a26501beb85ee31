package com.cyretix.pos.data

/**
 * Discount / promotion definition.
 *
 * kind: percentage or fixed amount; [value] has the matching unit.
 * scope: whole bill or only the items listed in [itemIds].
 * days / startTime / endTime: when [auto] is true, the validity window — [days] is
 *        a comma-separated 1=Mon..7=Sun list, time-of-day as "HH:mm". A blank
 *        [days] means every day.
 */
data class Discount(
    val id: Long,
    val name: String,
    val kind: Int,
    val value: Long,
    val scope: Int,
    val auto: Boolean,
    val days: String,
    val startTime: String,
    val endTime: String,
    val itemIds: List<Long>,
    val active: Boolean,
)

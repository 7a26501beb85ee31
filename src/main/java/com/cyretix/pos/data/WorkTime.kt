/*
 * Records one clock-in shift; minutes and pay treat a null clockOut as a shift still running until
 * now.
 */
package com.cyretix.pos.data

data class WorkTime(
    val id: Long, val userId: Long, val userName: String,
    val clockIn: Long, val clockOut: Long?, val hourlyPay: Long
) {
    /**
     * Integer division drops partial minutes: 119999 ms counts as 1 minute.
     */
    fun minutes(now: Long = System.currentTimeMillis()) =
        (((clockOut ?: now) - clockIn) / 60000L)

    /** Verdienst: gearbeitete Minuten × Stundensatz / 60 */
    fun pay(now: Long = System.currentTimeMillis()) = minutes(now) * hourlyPay / 60
}

/*
 * Turns epoch milliseconds, minute counts and percentages into display strings; date patterns use
 * id-ID month and day names.
 */
package com.cyretix.pos.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

/** Formatters using the id-ID locale and the default time zone. */
object Fmt {
    private val id = Locale.forLanguageTag("id-ID")

    fun dateTime(ms: Long): String = SimpleDateFormat("dd MMM yyyy HH:mm", id).format(Date(ms))
    fun date(ms: Long): String = SimpleDateFormat("EEE, dd MMM yyyy", id).format(Date(ms))
    fun shortDate(ms: Long): String = SimpleDateFormat("dd/MM/yy", id).format(Date(ms))
    fun time(ms: Long): String = SimpleDateFormat("HH:mm", id).format(Date(ms))
    fun fileStamp(ms: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(ms))

    /**
     * Example: 135 minutes gives 2j 15m.
     */
    fun duration(minutes: Long): String =
        if (minutes < 60) "${minutes}m" else "${minutes / 60}j ${minutes % 60}m"

    /**
     * Whole values drop the decimal, so 11.0 shows as 11% and 2.5 as 2.5%.
     */
    fun pct(v: Double): String =
        (if (v == floor(v)) "${v.toLong()}" else "$v") + "%"
}

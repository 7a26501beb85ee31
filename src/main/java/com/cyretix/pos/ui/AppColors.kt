package com.cyretix.pos.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min

/**
 * App colour palette. Kept in ui/ so non-Composable code can reference it
 * without pulling in the Compose theme.
 */
object C {
    val bg      = Color(0xFFECECEC)
    val surface = Color(0xFFFFFFFF)
    val surface2= Color(0xFFF3F3F3)
    val line    = Color(0xFFD0D0D0)
    val dark    = Color(0xFF212121)
    val dark2   = Color(0xFF333333)
    val ink     = Color(0xFF1B1B1B)
    val muted   = Color(0xFF4F4F4F)   // secondary text
    val faint   = Color(0xFF5C5C5C)
    val brass   = Color(0xFF8A4000)
    val green   = Color(0xFF1B5E20)
    val amber   = Color(0xFF7A4800)
    val red     = Color(0xFFA51C1C)
    val blue    = Color(0xFF0D47A1)
    val indigo  = Color(0xFF3F51B5)
    val brick   = Color(0xFFD32F2F)
    val brickDeep = Color(0xFFB71C1C)
    val payGreen  = Color(0xFF2E7D32)
    val teal      = Color(0xFF00796B)
    val lightGreen= Color(0xFF8BC34A)
    val lime      = Color(0xFFD4E157)
    val yellow    = Color(0xFFFFEB3B)
    val orange    = Color(0xFFFF9800)
    val deepOrange= Color(0xFFFF7043)
    val pink      = Color(0xFFEC407A)
    val purple    = Color(0xFF8E24AA)
    val sky       = Color(0xFF29B6F6)
    val catBlue   = Color(0xFF1976D2)
    val occupied  = Color(0xFFFFA726)
    val overdue   = Color(0xFFD32F2F)
    val fresh     = Color(0xFF7CB342)

    /**
     * Private, so callers get it only through on() and onMuted().
     */
    private val Black = Color(0xFF111111)   // near-black text
    private val White = Color(0xFFFFFFFF)

    /** WCAG contrast ratio between two colours' relative luminances. */
    fun contrast(a: Color, b: Color): Double {
        // Compose relative luminance, 0.0 for black up to 1.0 for white.
        val l1 = a.luminance().toDouble()
        val l2 = b.luminance().toDouble()
        // Adding 0.05 to both luminances keeps the divisor above zero, so the ratio runs from 1
        // (same colour) to 21 (pure black on pure white: 1.05 / 0.05).
        return (max(l1, l2) + 0.05) / (min(l1, l2) + 0.05)
    }

    /**
     * Readable text colour for a background: whichever of Black / White has the
     * higher contrast ratio against it (Black on ties).
     */
    fun on(bg: Color): Color =
        if (contrast(Black, bg) >= contrast(White, bg)) Black else White

    /** Secondary text to sit on `bg` — the same pick as [on]. */
    fun onMuted(bg: Color): Color = on(bg)

    /** Hex string → Color, with a safe fallback for blank/invalid input. */
    fun hex(s: String, fallback: Color = surface): Color = try {
        // parseColor takes "#RRGGBB" or "#AARRGGBB" and throws on anything else, including blank
        // input; any throw returns the fallback.
        Color(android.graphics.Color.parseColor(s))
    } catch (t: Throwable) { fallback }
}

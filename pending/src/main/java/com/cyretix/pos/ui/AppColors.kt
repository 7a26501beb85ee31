package com.cyretix.pos.ui

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min

/**
 * App colour palette. Kept in ui/ so non-Composable code can reference it
 * without pulling in the Compose theme.
 */
object C {
    val Bg      = Color(0xFFECECEC)
    val Surface = Color(0xFFFFFFFF)
    val Surface2= Color(0xFFF3F3F3)
    val Line    = Color(0xFFD0D0D0)
    val Dark    = Color(0xFF212121)
    val Dark2   = Color(0xFF333333)
    val Ink     = Color(0xFF1B1B1B)
    val Muted   = Color(0xFF4F4F4F)   // secondary text
    val Faint   = Color(0xFF5C5C5C)
    val Brass   = Color(0xFF8A4000)
    val Green   = Color(0xFF1B5E20)
    val Amber   = Color(0xFF7A4800)
    val Red     = Color(0xFFA51C1C)
    val Blue    = Color(0xFF0D47A1)
    val Indigo  = Color(0xFF3F51B5)
    val Brick   = Color(0xFFD32F2F)
    val BrickDeep = Color(0xFFB71C1C)
    val PayGreen  = Color(0xFF2E7D32)
    val Teal      = Color(0xFF00796B)
    val LightGreen= Color(0xFF8BC34A)
    val Lime      = Color(0xFFD4E157)
    val Yellow    = Color(0xFFFFEB3B)
    val Orange    = Color(0xFFFF9800)
    val DeepOrange= Color(0xFFFF7043)
    val Pink      = Color(0xFFEC407A)
    val Purple    = Color(0xFF8E24AA)
    val Sky       = Color(0xFF29B6F6)
    val CatBlue   = Color(0xFF1976D2)
    val Occupied  = Color(0xFFFFA726)
    val Overdue   = Color(0xFFD32F2F)
    val Fresh     = Color(0xFF7CB342)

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
    fun hex(s: String, fallback: Color = Surface): Color = try {
        // parseColor takes "#RRGGBB" or "#AARRGGBB" and throws on anything else, including blank
        // input; any throw returns the fallback.
        Color(android.graphics.Color.parseColor(s))
    } catch (t: Throwable) { fallback }
}

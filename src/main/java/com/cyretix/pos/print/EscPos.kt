/*
 * Builds an ESC/POS byte stream for a receipt printer with a fixed column width. Each builder call
 * appends command bytes or ASCII text to one in-memory buffer and returns the same instance, so
 * calls chain in print order. bytes() returns everything written so far. Text always passes
 * through clean() before encoding, and center and lr lay text out with wrap() against the column
 * width.
 */
package com.cyretix.pos.print

import java.io.ByteArrayOutputStream
import java.text.Normalizer

class EscPos(val width: Int) {
    /**
     * The buffer is never cleared, so bytes() always includes the initialize command and every
     * earlier call.
     */
    private val out = ByteArrayOutputStream()

    init {
        raw(0x1B, 0x40) // ESC @ initialize
    }

    fun raw(vararg b: Int): EscPos {
        b.forEach { out.write(it) }
        return this
    }

    fun align(center: Boolean = false, right: Boolean = false): EscPos =
        raw(0x1B, 0x61, if (center) 1 else if (right) 2 else 0)

    fun bold(on: Boolean): EscPos = raw(0x1B, 0x45, if (on) 1 else 0)

    fun big(on: Boolean): EscPos = raw(0x1D, 0x21, if (on) 0x11 else 0x00) // 2x width+height

    fun tall(on: Boolean): EscPos = raw(0x1D, 0x21, if (on) 0x01 else 0x00) // height only

    /**
     * Characters still outside ASCII after clean are replaced by the encoder's replacement byte,
     * '?' for US-ASCII.
     */
    fun text(s: String): EscPos { out.write(clean(s).toByteArray(Charsets.US_ASCII)); return this }

    fun line(s: String = ""): EscPos = text(s).raw(0x0A)

    /** Teks rata tengah, otomatis dipecah ke lebar (besar = setengah kolom) & di-wrap. */
    fun center(s: String, bold: Boolean = false, double: Boolean = false): EscPos {
        align(center = true); bold(bold); big(double)
        // Double-size mode doubles glyph width, so half the columns fit; for example, width 32
        // gives 16 characters per line.
        val w = if (double) width / 2 else width
        wrap(s, w).forEach { line(it) }
        // Restores normal size, bold off and left alignment so later calls print unaffected.
        big(false); bold(false); align()
        return this
    }

    fun divider(ch: Char = '-'): EscPos = line(ch.toString().repeat(width))

    /** "Kiri .... Kanan" pada lebar kolom. Teks kiri di-wrap; nilai kanan di baris terakhir. */
    fun lr(left: String, right: String, w: Int = width): EscPos {
        // Leaves room for the right text plus one space, but never less than 8; for example, w 32
        // with right "12.000" (6) gives 25.
        val leftW = (w - right.length - 1).coerceAtLeast(8)
        val lines = wrap(left, leftW)
        lines.forEachIndexed { i, l ->
            if (i == lines.lastIndex) {
                // The gap is at least 1, so a left line plus right text longer than w overflows
                // the column rather than being cut.
                val gap = (w - l.length - right.length).coerceAtLeast(1)
                line(l + " ".repeat(gap) + right)
            } else line(l)
        }
        return this
    }

    fun feed(n: Int = 3): EscPos = raw(0x1B, 0x64, n)

    fun cut(): EscPos = feed(4).raw(0x1D, 0x56, 0x42, 0x00) // GS V B partial cut

    /** Kick cash drawer (pin 2). */
    fun drawer(): EscPos = raw(0x1B, 0x70, 0x00, 0x19, 0xFA)

    fun bytes(): ByteArray = out.toByteArray()

    companion object {
        /** Pecah teks ke beberapa baris ≤ w (potongan yang terlalu panjang dipotong). */
        fun wrap(s: String, w: Int): List<String> {
            // A non-positive width returns the text unsplit and without clean applied.
            if (w <= 0) return listOf(s)
            val res = ArrayList<String>()
            for (chunk in clean(s).split(*charArrayOf('\n'))) {
                var cur = ""
                for (tokRaw in chunk.split(*charArrayOf(' '))) {
                    var tok = tokRaw
                    // Words longer than w are hard-split; for example, w 5 and "ABCDEFGH" emit
                    // "ABCDE", then "FGH" continues as a normal word.
                    while (tok.length > w) {
                        if (cur.isNotEmpty()) { res.add(cur); cur = "" }
                        res.add(tok.take(w)); tok = tok.drop(w)
                    }
                    cur = if (cur.isEmpty()) tok
                          else if (cur.length + 1 + tok.length <= w) "$cur $tok"
                          else { res.add(cur); tok }
                }
                // Each newline-separated chunk emits at least one line, so empty chunks become
                // blank lines.
                res.add(cur)
            }
            return res
        }

        /** Ganti tanda khusus (em-dash, ×, ·, kutip, bullet) lalu normalisasi NFD. */
        fun clean(s: String): String {
            var t = s.replace('—', '-').replace('–', '-').replace('·', '.').replace('×', 'x')
                .replace('’', '\'').replace('“', '"').replace('”', '"').replace('•', '*')
            // NFD splits accented letters into base letter plus combining marks, and the marks are
            // stripped, so "é" becomes "e".
            t = Normalizer.normalize(t, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
            return t
        }
    }
}

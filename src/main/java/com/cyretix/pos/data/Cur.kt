package com.cyretix.pos.data

// Kursor sederhana di atas Rows, meniru API android.database.Cursor.
class Cur(private val rows: Rows) : AutoCloseable {
    /**
     * Starts before the first row so the first moveToNext() lands on row 0.
     */
    private var pos = -1
    val count: Int get() = rows.data.size             // cursor.getCount()
    val columnCount: Int get() = rows.cols.size   // cursor.getColumnCount()
    fun moveToNext(): Boolean = ++pos < rows.data.size
    fun moveToFirst(): Boolean { pos = 0; return rows.data.isNotEmpty() }  // cursor.moveToFirst()
    fun getColumnIndexOrThrow(name: String): Int =
        rows.cols.indexOf(name).also { require(it >= 0) { "Kolom '$name' tidak ada" } }

    private fun valueAt(i: Int): Any? = rows.data[pos][i]
    fun isNull(i: Int) = valueAt(i) == null                 // cursor.isNull(i)
    fun getString(i: Int): String? = valueAt(i)?.let {
        // Double bernilai bulat ditampilkan sebagai angka bulat, tanpa ".0".
        if (it is Double) {
            // Whole-valued doubles print without a fraction, so 5.0 gives "5" while 2.5 stays
            // "2.5"; NaN fails the floor check and prints as "NaN".
            if (it == Math.floor(it) && !it.isInfinite()) it.toLong().toString()  // nol-fraksi → string Long
            else it.toString()
        } else it.toString()
    }
    // Nilai bisa berupa Number jenis apa pun atau String; yang gagal di-parse jadi 0.
    fun getLong(i: Int): Long = valueAt(i)?.let {
        // A decimal string such as "12.7" falls back to double parsing and truncates to 12;
        // anything unparseable gives 0.
        when (it) { is Number -> it.toLong(); is String -> it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: 0L; else -> 0L }
    } ?: 0L
    fun getInt(i: Int): Int = getLong(i).toInt()
    fun getDouble(i: Int): Double = valueAt(i)?.let {
        when (it) { is Number -> it.toDouble(); is String -> it.toDoubleOrNull() ?: 0.0; else -> 0.0 }
    } ?: 0.0
    override fun close() {}
}

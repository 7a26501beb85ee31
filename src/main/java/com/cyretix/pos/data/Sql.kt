/*
 * Typed column readers for a Cur, plus query helpers on SqlDb that wrap each result in a Cur and
 * map its rows. list gathers every row, one keeps the first, the scalar helpers read a single
 * value, and cv builds the ordered map for insert and update.
 */
package com.cyretix.pos.data

/** Read-row helpers for the [Cur] cursor. */
fun Cur.str(c: String) = getString(getColumnIndexOrThrow(c)) ?: ""
fun Cur.long_(c: String) = getLong(getColumnIndexOrThrow(c))
fun Cur.int_(c: String) = getInt(getColumnIndexOrThrow(c))
fun Cur.long(c: String) = long_(c)
fun Cur.int(c: String) = int_(c)
fun Cur.dbl(c: String) = getDouble(getColumnIndexOrThrow(c))
fun Cur.bool(c: String) = getInt(getColumnIndexOrThrow(c)) != 0
/**
 * Returns null for a SQL NULL, where long would return a plain number.
 */
fun Cur.longOrNull(c: String): Long? { val i = getColumnIndexOrThrow(c); return if (isNull(i)) null else getLong(i) }

fun <T> SqlDb.list(sql: String, args: Array<Any?>, map: (Cur) -> T): List<T> {
    // Rows are mapped in cursor order; the list is presized from the cursor's row count.
    val c = Cur(query(sql, args)); val out = ArrayList<T>(c.count); while (c.moveToNext()) out.add(map(c)); return out
}
fun <T> SqlDb.one(sql: String, args: Array<Any?>, map: (Cur) -> T): T? =
    list(sql, arrayOf(*args), map).firstOrNull()
/** Query with its arguments written out, e.g. `db.query(sql, id)`. */
fun SqlDb.query(sql: String, vararg args: Any?): Rows = query(sql, arrayOf(*args))
fun SqlDb.scalarLong(sql: String, vararg args: Any?): Long {
    // Reads column 0 of the first row; no rows or a NULL gives 0L, so a SUM over no rows returns
    // 0.
    val c = Cur(query(sql, arrayOf(*args))); return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
}
fun SqlDb.scalarDouble(sql: String, vararg args: Any?): Double {
    val c = Cur(query(sql, arrayOf(*args))); return if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else 0.0
}

/** Build the insert/update value map; Booleans normalised to 1/0, Ints to Long, Floats to Double. */
fun cv(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> {
    val m = LinkedHashMap<String, Any?>()
    // A repeated key overwrites the earlier value but keeps its first position in the map.
    for ((k, raw) in pairs) m[k] = when (raw) {
        is Boolean -> if (raw) 1L else 0L
        is Int -> raw.toLong()
        is Float -> raw.toDouble()
        else -> raw
    }
    return m
}

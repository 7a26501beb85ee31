/*
 * Sends one JSON object per line and converts values so both ends see the same shapes. Numbers
 * become Long or Double, booleans become 1 or 0, null maps to JSONObject.NULL and anything else
 * becomes a string. Argument arrays, column-value maps and Rows tables each have an encode/decode
 * pair built on enc and norm.
 */
package com.cyretix.pos.net

import com.cyretix.pos.data.Rows
import java.io.BufferedReader
import java.io.BufferedWriter
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/** Wire protocol for the LAN link. */
object Protocol {
    const val PORT = 47123
    const val DISCOVERY_PORT = 47124
    const val VERSION = 1

    // --- line-delimited JSON framing ---
    fun send(w: BufferedWriter, o: JSONObject) { w.write(o.toString()); w.write("\n"); w.flush() }
    /**
     * Returns null at end of stream; a malformed line makes the JSONObject constructor throw.
     */
    fun read(r: BufferedReader): JSONObject? = r.readLine()?.let { JSONObject(it) }

    // --- primitive value normalization ---
    fun norm(v: Any?): Any? = when (v) {
        // For BigDecimal, 2.50 strips to 2.5 with scale 1 and becomes Double 2.5, while 3.00
        // strips to 3 with scale 0 and becomes Long 3.
        null, JSONObject.NULL -> null
        is Int -> v.toLong()
        is Long -> v
        is Double, is Float -> v.toDouble()
        is BigDecimal -> if (v.stripTrailingZeros().scale() <= 0) v.toLong() else v.toDouble()
        is Number -> v.toLong()
        is Boolean -> if (v) 1L else 0L
        else -> v.toString()
    }

    fun args(a: Array<Any?>): JSONArray = JSONArray().also { arr -> a.forEach { arr.put(enc(it)) } }
    fun args(j: JSONArray?): Array<Any?> =
        if (j == null) emptyArray() else Array(j.length()) { i -> norm(j.opt(i)) }
    private fun enc(v: Any?): Any = when (v) { null -> JSONObject.NULL; is Boolean -> if (v) 1L else 0L; is Int -> v.toLong(); is Float -> v.toDouble(); is Long, is Double, is String -> v; else -> v.toString() }

    fun vals(v: LinkedHashMap<String, Any?>): JSONObject = JSONObject().also { o -> v.forEach { (k, x) -> o.put(k, enc(x)) } }
    fun vals(j: JSONObject): LinkedHashMap<String, Any?> =
        LinkedHashMap<String, Any?>().also { m -> j.keys().forEach { k -> m[k] = norm(j.opt(k)) } }

    fun rows(r: Rows): JSONObject = JSONObject()
        .put("cols", JSONArray(r.cols))
        .put("rows", JSONArray().also { arr -> r.data.forEach { row -> arr.put(JSONArray().also { ra -> row.forEach { ra.put(enc(it)) } }) } })

    fun rows(j: JSONObject): Rows {
        val cols = j.getJSONArray("cols"); val colList = List(cols.length()) { i -> cols.getString(i) }
        val rs = j.getJSONArray("rows")
        // Each cell is decoded through norm, and each row's length follows its JSON array, not the
        // column count.
        val data = List(rs.length()) { i -> val ra = rs.getJSONArray(i); Array(ra.length()) { c -> norm(ra.opt(c)) } }
        return Rows(colList, data)
    }
}

/*
 * Copies each remaining cursor row into a Rows of column names and value arrays, typing every cell
 * by its SQLite storage type.
 */
package com.cyretix.pos.data

import android.database.Cursor

fun Cursor.toRows(): Rows {
    val cols = columnNames.toList()
    val out = ArrayList<Array<Any?>>(count)
    while (moveToNext()) {
        val row = Array<Any?>(cols.size) { i ->
            when (getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                // Blobs become null, so they cannot be told apart from SQL NULL.
                Cursor.FIELD_TYPE_NULL, Cursor.FIELD_TYPE_BLOB -> null
                else -> getString(i)
            }
        }
        out.add(row)
    }
    return Rows(cols, out)
}

/*
 * Adapts Android's SQLiteDatabase to the SqlDb interface. Every operation fetches the database
 * through `get`, which by default reads the helper's writableDatabase. Positional args become
 * strings (Boolean as "1"/"0"), and value maps become ContentValues. A transaction commits only
 * when its block returns normally.
 */
package com.cyretix.pos.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Android SQLiteDatabase 를 [SqlDb] 로 감싼다. */
class AndroidSqlDb(private val helper: SQLiteOpenHelper? = null, private val get: () -> SQLiteDatabase = { helper!!.writableDatabase }) : SqlDb {

    companion object {
        /**
         * Ties the adapter to a Db helper, so each call and close() go through that helper.
         */
        fun open(ctx: Context) = AndroidSqlDb(Db(ctx))
    }

    // Nulls stay null for binding; everything else becomes text, e.g. arrayOf(true, 5L, null)
    // gives ["1", "5", null].
    private fun strArgs(args: Array<Any?>): Array<String?> = Array(args.size) { i ->
        val a = args[i]
        when (a) { null -> null; is Boolean -> if (a) "1" else "0"; else -> a.toString() }
    }

    // Booleans are stored as 1/0; any type not listed is stored as its toString() text.
    private fun toCv(map: LinkedHashMap<String, Any?>): ContentValues = ContentValues().apply {
        for ((k, v) in map) when (v) {
            null -> putNull(k); is String -> put(k, v); is Long -> put(k, v); is Int -> put(k, v)
            is Double -> put(k, v); is Float -> put(k, v); is Boolean -> put(k, if (v) 1 else 0)
            else -> put(k, v.toString())
        }
    }

    override fun query(sql: String, args: Array<Any?>): Rows =
        get().rawQuery(sql, strArgs(args)).use { cur: Cursor -> cur.toRows() }

    override fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict): Long =
        get().insertWithOnConflict(table, null, toCv(values), when (conflict) {
            // Maps the Conflict enum one-to-one onto SQLite's conflict-resolution constants.
            Conflict.NONE -> android.database.sqlite.SQLiteDatabase.CONFLICT_NONE
            Conflict.IGNORE -> android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
            Conflict.REPLACE -> android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        })

    override fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int =
        get().update(table, toCv(values), where, strArgs(args))

    override fun delete(table: String, where: String, args: Array<Any?>): Int =
        get().delete(table, where, strArgs(args))

    // Unlike query/update/delete, args go to execSQL as they are, without string conversion.
    override fun exec(sql: String, args: Array<Any?>) {
        // args 가 있으면 바인딩.
        if (args.isEmpty()) get().execSQL(sql) else get().execSQL(sql, args)
    }

    override fun <T> transaction(block: () -> T): T {
        val db = get()
        db.beginTransaction()
        // If block throws, setTransactionSuccessful is skipped, so endTransaction rolls the work
        // back.
        try { val r = block(); db.setTransactionSuccessful(); return r } finally { db.endTransaction() }
    }

    override fun checkpoint() {
        get().rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
    }

    // With no helper given, only a `get` lambda, nothing is closed here.
    override fun close() { helper?.close() }
}

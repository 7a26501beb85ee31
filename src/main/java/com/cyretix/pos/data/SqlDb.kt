/*
 * A synchronous database interface of queries, writes and transactions, used by the Sql.kt
 * helpers.
 */
package com.cyretix.pos.data

/**
 * A minimal synchronous SQL surface.
 */
interface SqlDb {
    fun query(sql: String, args: Array<Any?> = emptyArray()): Rows
    fun exec(sql: String, args: Array<Any?> = emptyArray())
    fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict = Conflict.NONE): Long
    fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int
    fun delete(table: String, where: String, args: Array<Any?>): Int
    fun <T> transaction(block: () -> T): T
    /**
     * checkpoint and close do nothing by default, so an implementation overrides them only when it
     * needs to.
     */
    fun checkpoint() {}
    fun close() {}
}

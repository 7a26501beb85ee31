/*
 * Wraps another SqlDb and forwards every call to it unchanged; each insert, update, delete or exec
 * that returns without throwing then raises a shared version counter and calls onChange.
 */
package com.cyretix.pos.net

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.SqlDb
import java.util.concurrent.atomic.AtomicLong

/** SqlDb decorator that bumps the version after every successful write.
 *  [onChange] runs right after each successful write. */
class CountingSqlDb(private val inner: SqlDb, private val onChange: () -> Unit = {}) : SqlDb {
    // Seeded with wall-clock milliseconds, then raised by one per write; seeded at 1000, three
    // writes leave 1003.
    val version = AtomicLong(System.currentTimeMillis())
    // Incrementing before onChange lets the callback read the new version.
    private fun changed() { version.incrementAndGet(); onChange() }
    override fun query(sql: String, args: Array<Any?>) = inner.query(sql, args)
    override fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict) =
        inner.insert(table, values, conflict).also { changed() }
    override fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>) =
        inner.update(table, values, where, args).also { changed() }
    override fun delete(table: String, where: String, args: Array<Any?>) =
        inner.delete(table, where, args).also { changed() }
    override fun exec(sql: String, args: Array<Any?>) { inner.exec(sql, args); changed() }
    // Writes made inside block through this wrapper still bump the version one at a time.
    override fun <T> transaction(block: () -> T) = inner.transaction(block)
    override fun checkpoint() = inner.checkpoint()
    override fun close() = inner.close()
}

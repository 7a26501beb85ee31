package com.cyretix.pos.data

import java.util.Calendar

class Repo(val db: SqlDb) {

    /** Identifies this device; compared with [Printer.device]. */
    var deviceCode: String = ""

    private var promoEnabled: Boolean = true

    internal fun now(): Long = System.currentTimeMillis()

    /** Forwards to [SqlDb.checkpoint]. */
    fun checkpoint() = db.checkpoint()

    /** Closes the underlying connection. */
    fun close() = db.close()

    //region ---------------- transactions & generics ----------------

    private fun <T> tx(block: () -> T): T = db.transaction { block() }

    /**
     * An id of 0 inserts and returns the new row id. Any other id updates and returns that id,
     * even if no row matched.
     */
    private fun upsert(table: String, id: Long, vararg kv: Pair<String, Any?>): Long {
        val v = cv(*kv)
        return if (id == 0L) db.insert(table, v)
        else { db.update(table, v, "id=?", arrayOf(id.toString())); id }
    }

    private fun delete(table: String, id: Long) = db.delete(table, "id=?", arrayOf(id.toString()))

    //endregion

    //region ---------------- settings & company ----------------

    fun setting(k: String, def: String = ""): String {
        val cur = Cur(db.query("SELECT v FROM setting WHERE k=?", arrayOf<Any?>(k)))
        val list = ArrayList<String?>(cur.count)
        while (cur.moveToNext()) list.add(cur.getString(0))
        // A missing key and a stored NULL both yield def.
        return list.firstOrNull() ?: def
    }

    fun setSetting(k: String, v: String) {
        // With REPLACE, a row that conflicts on a unique key is replaced rather than raising.
        db.insert("setting", cv("k" to k, "v" to v), Conflict.REPLACE)
    }

    fun company(): Company {
        val cur = Cur(db.query("SELECT k, v FROM setting", emptyArray()))
        val rows = ArrayList<Pair<String?, String>>(cur.count)
        while (cur.moveToNext()) rows.add(cur.getString(0) to (cur.getString(1) ?: ""))
        // With duplicate keys, the last row read wins.
        val m = rows.toMap()

        // Only the exact text "1" counts as true.
        fun b(k: String) = m[k] == "1"
        // Accepts a decimal comma, so "11,5" parses as 11.5. A missing or unparseable value gives
        // 0.0.
        fun d(k: String) = m[k]?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
        fun l(k: String) = m[k]?.toLongOrNull() ?: 0L

        return Company(
            m["name"] ?: "", m["address"] ?: "", m["phone"] ?: "", m["footer"] ?: "",
            m["tax_name"] ?: "Pajak", d("tax_rate"), b("tax_included"),
            d("service_rate"), b("service_dine_in_only"),
            l("rounding_unit"), l("rounding_mode").toInt(), l("delivery_fee"),
            m["receipt_printer_id"]?.toLongOrNull(),
            b("auto_print_receipt"), b("auto_kitchen"), b("require_shift"), b("auto_backup")
        )
    }

    //endregion

    //region ---------------- users & permissions ----------------

    private fun Cur.user() = User(long("id"), str("name"), str("pin"), Role.valueOf(str("role")),
        long("hourly_pay"), bool("active"))

    fun users(includeInactive: Boolean = true): List<User> {
        val where = if (includeInactive) "" else "WHERE active=1"
        val cur = Cur(db.query("SELECT * FROM users $where ORDER BY id", emptyArray()))
        val list = ArrayList<User>(cur.count)
        while (cur.moveToNext()) list.add(cur.user())
        return list
    }

    fun userByPin(pin: String): User? {
        // Inactive users never match. If several rows match, the first returned is used.
        val cur = Cur(db.query("SELECT * FROM users WHERE pin=? AND active=1", arrayOf<Any?>(pin)))
        val list = ArrayList<User>(cur.count)
        while (cur.moveToNext()) list.add(cur.user())
        return list.firstOrNull()
    }

    fun saveUser(u: User): Long = upsert("users", u.id, "name" to u.name, "pin" to u.pin,
        "role" to u.role.name, "hourly_pay" to u.hourlyPay, "active" to u.active)

    /**
     * Passing the user's own id lets an existing user keep its PIN when saved.
     */
    fun pinTaken(pin: String, exceptId: Long): Boolean =
        db.scalarLong("SELECT COUNT(*) FROM users WHERE pin=? AND id<>?", pin, exceptId) > 0

    fun deleteUser(id: Long) = delete("users", id)

    /** OWNER always has every permission; unknown stored names are skipped. */
    fun perms(role: Role): Set<Perm> {
        if (role == Role.OWNER) return Perm.entries.toSet()
        val cur = Cur(db.query("SELECT perm FROM role_perm WHERE role=?", arrayOf<Any?>(role.name)))
        val list = ArrayList<Perm?>(cur.count)
        // A name with no matching Perm entry becomes null and is dropped, so it does not throw.
        while (cur.moveToNext()) list.add(runCatching { Perm.valueOf(cur.getString(0) ?: "") }.getOrNull())
        return list.filterNotNull().toSet()
    }

    fun setPerm(role: Role, perm: Perm, on: Boolean) {
        // With IGNORE, granting a permission that conflicts with an existing row is a no-op.
        if (on) db.insert("role_perm", cv("role" to role.name, "perm" to perm.name), Conflict.IGNORE)
        else db.delete("role_perm", "role=? AND perm=?", arrayOf(role.name, perm.name))
    }

    //endregion

    //region ---------------- table groups & tables ----------------

    fun tableGroups(): List<TableGroup> {
        val cur = Cur(db.query("SELECT * FROM table_group ORDER BY sort, id", emptyArray()))
        val list = ArrayList<TableGroup>(cur.count)
        while (cur.moveToNext()) list.add(TableGroup(cur.long("id"), cur.str("name"), cur.int("sort")))
        return list
    }

    fun saveTableGroup(g: TableGroup): Long = upsert("table_group", g.id, "name" to g.name, "sort" to g.sort)

    private fun Cur.table() = DiningTable(long("id"), longOrNull("group_id"), str("name"),
        int("seats"), int("sort"))

    fun tables(groupId: Long? = null): List<DiningTable> {
        if (groupId == null) {
            // The LEFT JOIN keeps tables with no group. COALESCE sorts them as 999, after groups
            // with a lower sort.
            val cur = Cur(db.query("SELECT t.* FROM dining_table t LEFT JOIN table_group g ON g.id=t.group_id ORDER BY COALESCE(g.sort, 999), g.id, t.sort, t.id", emptyArray()))
            val list = ArrayList<DiningTable>(cur.count)
            while (cur.moveToNext()) list.add(cur.table())
            return list
        }
        val cur = Cur(db.query("SELECT * FROM dining_table WHERE group_id=? ORDER BY sort, id", arrayOf<Any?>(groupId)))
        val list = ArrayList<DiningTable>(cur.count)
        while (cur.moveToNext()) list.add(cur.table())
        return list
    }

    fun saveTable(t: DiningTable): Long =
        upsert("dining_table", t.id, "group_id" to t.groupId, "name" to t.name, "seats" to t.seats, "sort" to t.sort)

    fun deleteTable(id: Long) = delete("dining_table", id)

    //endregion

    //region ---------------- table states (dine-in mode) ----------------

    fun tableStates(groupId: Long?): List<TableState> {
        // Today's inclusive bounds, used for the reservation window below.
        val (d0, d1) = dayRange(now())

        val openCur = Cur(db.query(
            "SELECT o.id, o.table_id, o.total, o.guests, o.created_at, " +
                    "(SELECT COUNT(*) FROM order_item i WHERE i.order_id=o.id AND i.status=0) AS unsent " +
                    "FROM orders o WHERE o.status='OPEN' AND o.type='DINE_IN'", emptyArray()
        ))
        val openRows = ArrayList<Pair<Long, List<Long>>>(openCur.count)
        while (openCur.moveToNext()) {
            openRows.add(openCur.long("table_id") to listOf(openCur.long("id"), openCur.long("total"),
                openCur.long("guests"), openCur.long("created_at"), openCur.long("unsent")))
        }
        // If two open dine-in orders share a table, toMap keeps the last row read.
        val open = openRows.toMap()

        val waiterCur = Cur(db.query("SELECT table_id, waiter FROM orders WHERE status='OPEN' AND type='DINE_IN'",
            emptyArray()))
        val waiterRows = ArrayList<Pair<Long?, String>>(waiterCur.count)
        while (waiterCur.moveToNext()) waiterRows.add(waiterCur.getLong(0) to (waiterCur.getString(1) ?: ""))
        val waiter = waiterRows.toMap()

        // Only reservations with status 0 within today's bounds count, and only the earliest per
        // table.
        val resvCur = Cur(db.query(
            "SELECT table_id, MIN(at) FROM reservation WHERE status=0 AND at BETWEEN ? AND ? AND table_id IS NOT NULL GROUP BY table_id",
            arrayOf<Any?>(d0, d1)))
        val resvRows = ArrayList<Pair<Long?, Long?>>(resvCur.count)
        while (resvCur.moveToNext()) resvRows.add(resvCur.getLong(0) to resvCur.getLong(1))
        val resv = resvRows.toMap()

        return tables(groupId).map { t ->
            val o = open[t.id]
            // Indexes follow the list built above: 0 order id, 1 total, 2 guests, 3 created_at, 4
            // unsent item count. A table with no open order gets zero totals and null id and time.
            TableState(t, o?.get(0), o?.get(1) ?: 0L, (o?.get(2) ?: 0L).toInt(), o?.get(3), (o?.get(4) ?: 0L) > 0L,
                resv[t.id], waiter[t.id] ?: "")
        }
    }

    //endregion

    //region ---------------- printers ----------------

    private fun Cur.printer() = Printer(long("id"), str("name"), str("kind"), str("conn"),
        str("address"), int("port"), int("width"), int("copies"), bool("open_drawer"), bool("active"), str("device"))

    /** Printers usable on this device; a blank device means every device. */
    fun printersHere(): List<Printer> =
        printers().filter { it.device.isBlank() || it.device == deviceCode }

    fun printers(): List<Printer> {
        val cur = Cur(db.query("SELECT * FROM printer ORDER BY id", emptyArray()))
        val list = ArrayList<Printer>(cur.count)
        while (cur.moveToNext()) list.add(cur.printer())
        return list
    }

    fun printer(id: Long?): Printer? {
        if (id == null) return null
        val cur = Cur(db.query("SELECT * FROM printer WHERE id=?", arrayOf<Any?>(id)))
        val list = ArrayList<Printer>(cur.count)
        while (cur.moveToNext()) list.add(cur.printer())
        return list.firstOrNull()
    }

    fun savePrinter(p: Printer): Long = upsert("printer", p.id, "name" to p.name, "kind" to p.kind,
        "conn" to p.conn, "address" to p.address, "port" to p.port, "width" to p.width,
        "copies" to p.copies, "open_drawer" to p.openDrawer, "active" to p.active, "device" to p.device)

    fun deletePrinter(id: Long) = delete("printer", id)

    /** The company's receipt printer if active and usable here, else the first active STRUK printer here. */
    fun receiptPrinter(): Printer? =
        printer(company().receiptPrinterId)?.let { if (it.active && (it.device.isBlank() ||
                    it.device == deviceCode)) it else null }
            ?: printersHere().firstOrNull { it.active && it.kind == "STRUK" }

    //endregion

    //region ---------------- categories ----------------

    private fun Cur.category() = Category(long("id"), str("name"), str("color"), int("sort"),
        longOrNull("printer_id"), bool("active"))

    fun categories(activeOnly: Boolean = false): List<Category> {
        val cur = Cur(db.query("SELECT * FROM category ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id",
            emptyArray()))
        val list = ArrayList<Category>(cur.count)
        while (cur.moveToNext()) list.add(cur.category())
        return list
    }

    fun saveCategory(c: Category): Long = upsert("category", c.id, "name" to c.name, "color" to c.color,
        "sort" to c.sort, "printer_id" to c.printerId, "active" to c.active)

    /**
     * Blank or non-numeric pieces are dropped, so "1, 2,,x" gives [1, 2].
     */
    private fun ids(s: String) = s.split(',').mapNotNull { it.trim().toLongOrNull() }

    //endregion

    companion object {
        /** Inclusive millisecond bounds of the local days starting at the day of [t], spanning [days] days. */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            // Truncates t to local midnight in the default time zone.
            val c = Calendar.getInstance().apply { timeInMillis = t; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            // The start is read before add() moves the calendar. The end is the next midnight
            // minus 1 ms, so days=1 yields 00:00:00.000 to 23:59:59.999 of the same local day.
            // Calendar.add on DATE keeps local midnights across DST, so a day may span 23 or 25
            // hours.
            c.timeInMillis.let { s -> c.add(Calendar.DATE, days); return s to (c.timeInMillis - 1) }
        }
    }
}

/*
 * Stores a point-of-sale system in SQL tables through SqlDb and turns each row into a domain
 * object. Every read runs a query, walks the Cur with moveToNext into a list, and returns either
 * the list or its first element. Most writes go through upsert, where id 0 inserts and any other
 * id updates that row. An order is one orders row plus its order_item lines, and each change to
 * lines or discounts ends in recalc, which rewrites the stored totals through Calc.compute. pay
 * and voidOrder run payments, member balances, stock moves and cash moves inside a single
 * db.transaction, while deviceCode and promoEnabled are in-memory switches that the printer and
 * promotion lookups read.
 */
package com.cyretix.pos.data

import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.CalcInput
import com.cyretix.pos.domain.CalcLine
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repo caches nothing from the database, so every call queries db again and sees the tables as
 * they are at that moment. deviceCode and promoEnabled are not persisted and start at their
 * defaults on every new instance.
 */
class Repo(val db: SqlDb) {

    /** Identifies this device; compared with [Printer.device]. */
    var deviceCode: String = ""


    /**
     * This is the single clock for every created_at, paid_at, at, clock_in and clock_out written
     * here. It also anchors the day windows of tableStates, nextNumber and deliveries, and gives
     * the default time of activeItemPromo.
     */
    internal fun now(): Long = System.currentTimeMillis()

    /** Forwards to [SqlDb.checkpoint]. */
    fun checkpoint() = db.checkpoint()

    /** Closes the underlying connection. */
    fun close() = db.close()

    //region ---------------- transactions & generics ----------------

    private fun <T> tx(block: () -> T): T = db.transaction { block() }

    /**
     * An id of 0 marks an unsaved row, and the id returned by the insert is passed back. Any other
     * id updates that row and returns the same id whether or not a row matched.
     */
    private fun upsert(table: String, id: Long, vararg kv: Pair<String, Any?>): Long {
        val v = cv(*kv)
        return if (id == 0L) db.insert(table, v)
        else { db.update(table, v, "id=?", arrayOf(id.toString())); id }
    }

    /**
     * Removes at most the row with this primary key. The result is whatever db.delete returns, and
     * no dependent rows are touched.
     */
    private fun delete(table: String, id: Long) = db.delete(table, "id=?", arrayOf(id.toString()))

    //endregion

    //region ---------------- settings & company ----------------

    fun setting(k: String, def: String = ""): String {
        // Only the first row is used. A missing key and a stored null value both fall back to def,
        // so setting("x", "a") returns "a" in either case.
        val cur = Cur(db.query("SELECT v FROM setting WHERE k=?", arrayOf<Any?>(k)))
        val list = ArrayList<String?>(cur.count)
        while (cur.moveToNext()) list.add(cur.getString(0))
        return list.firstOrNull() ?: def
    }

    fun setSetting(k: String, v: String) {
        // Conflict.REPLACE swaps out any row that this insert would clash with on a unique
        // constraint. Saving a key again therefore overwrites it instead of failing, as long as k
        // carries such a constraint.
        db.insert("setting", cv("k" to k, "v" to v), Conflict.REPLACE)
    }

    /**
     * Reads the whole setting table in one query. Missing keys become "", 0, 0.0 or false, except
     * tax_name, which falls back to "Pajak".
     */
    fun company(): Company {
        val cur = Cur(db.query("SELECT k, v FROM setting", emptyArray()))
        val rows = ArrayList<Pair<String?, String>>(cur.count)
        while (cur.moveToNext()) rows.add(cur.getString(0) to (cur.getString(1) ?: ""))
        // If a key appears more than once, toMap keeps the last row returned for it.
        val m = rows.toMap()

        // Only the exact string "1" counts as true, so "true", "yes" or "01" all read as false.
        fun b(k: String) = m[k] == "1"
        // A comma is accepted as the decimal separator: "11,5" becomes 11.5. Text that still does
        // not parse yields 0.0.
        fun d(k: String) = m[k]?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
        // Non-numeric text yields 0. rounding_mode is later narrowed with toInt, so a value beyond
        // the Int range would wrap.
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

    /**
     * With includeInactive false, only rows with active=1 are returned. Both variants are ordered
     * by id.
     */
    fun users(includeInactive: Boolean = true): List<User> {
        val where = if (includeInactive) "" else "WHERE active=1"
        val cur = Cur(db.query("SELECT * FROM users $where ORDER BY id", emptyArray()))
        val list = ArrayList<User>(cur.count)
        while (cur.moveToNext()) list.add(cur.user())
        return list
    }

    /**
     * Inactive users never match. If several active users share a pin, the first row the database
     * returns wins. pinTaken is the check that keeps pins distinct when saving.
     */
    fun userByPin(pin: String): User? {
        val cur = Cur(db.query("SELECT * FROM users WHERE pin=? AND active=1", arrayOf<Any?>(pin)))
        val list = ArrayList<User>(cur.count)
        while (cur.moveToNext()) list.add(cur.user())
        return list.firstOrNull()
    }

    /**
     * The role is stored by its enum name and read back with Role.valueOf, so renaming a Role
     * entry makes existing rows fail to load.
     */
    fun saveUser(u: User): Long = upsert("users", u.id, "name" to u.name, "pin" to u.pin,
        "role" to u.role.name, "hourly_pay" to u.hourlyPay, "active" to u.active)

    /**
     * exceptId lets the user being edited keep their own pin. Pass 0 for a new user, since upsert
     * treats 0 as unsaved. Inactive users are counted too, so their pins stay taken.
     */
    fun pinTaken(pin: String, exceptId: Long): Boolean =
        db.scalarLong("SELECT COUNT(*) FROM users WHERE pin=? AND id<>?", pin, exceptId) > 0

    /**
     * Only the users row is deleted. Orders and work_time rows store the name as text and keep it.
     */
    fun deleteUser(id: Long) = delete("users", id)

    /** OWNER always has every permission; unknown stored names are skipped. */
    fun perms(role: Role): Set<Perm> {
        // OWNER returns every Perm without reading role_perm, so granting or revoking permissions
        // for OWNER has no visible effect here.
        if (role == Role.OWNER) return Perm.entries.toSet()
        val cur = Cur(db.query("SELECT perm FROM role_perm WHERE role=?", arrayOf<Any?>(role.name)))
        val list = ArrayList<Perm?>(cur.count)
        // A null perm column becomes "", which valueOf rejects, so such rows are dropped along
        // with unknown names.
        while (cur.moveToNext()) list.add(runCatching { Perm.valueOf(cur.getString(0) ?: "") }.getOrNull())
        return list.filterNotNull().toSet()
    }

    /**
     * Granting uses Conflict.IGNORE, so an insert that clashes with a unique constraint is dropped
     * instead of raising. Revoking deletes every row matching the role and perm pair.
     */
    fun setPerm(role: Role, perm: Perm, on: Boolean) {
        if (on) db.insert("role_perm", cv("role" to role.name, "perm" to perm.name), Conflict.IGNORE)
        else db.delete("role_perm", "role=? AND perm=?", arrayOf(role.name, perm.name))
    }

    //endregion

    //region ---------------- table groups & tables ----------------

    fun tableGroups(): List<TableGroup> {
        // Groups are ordered by sort, and id breaks ties so that groups with equal sort keep a
        // stable order.
        val cur = Cur(db.query("SELECT * FROM table_group ORDER BY sort, id", emptyArray()))
        val list = ArrayList<TableGroup>(cur.count)
        while (cur.moveToNext()) list.add(TableGroup(cur.long("id"), cur.str("name"), cur.int("sort")))
        return list
    }

    /**
     * Uses the same id-0 rule as upsert: a new group gets the insert's id.
     */
    fun saveTableGroup(g: TableGroup): Long = upsert("table_group", g.id, "name" to g.name, "sort" to g.sort)

    private fun Cur.table() = DiningTable(long("id"), longOrNull("group_id"), str("name"),
        int("seats"), int("sort"))

    /**
     * A null groupId returns every table ordered by its group, while a given id returns only that
     * group's tables.
     */
    fun tables(groupId: Long? = null): List<DiningTable> {
        if (groupId == null) {
            // The LEFT JOIN keeps tables whose group_id is null or points at a missing group.
            // COALESCE(g.sort, 999) sorts them after every group whose sort is below 999, and ties
            // then break on group id, table sort and table id.
            val cur = Cur(db.query("SELECT t.* FROM dining_table t LEFT JOIN table_group g ON g.id=t.group_id ORDER BY COALESCE(g.sort, 999), g.id, t.sort, t.id", emptyArray()))
            val list = ArrayList<DiningTable>(cur.count)
            while (cur.moveToNext()) list.add(cur.table())
            return list
        }
        // Tables with a null group_id never match here, because group_id=? is never true against
        // NULL.
        val cur = Cur(db.query("SELECT * FROM dining_table WHERE group_id=? ORDER BY sort, id", arrayOf<Any?>(groupId)))
        val list = ArrayList<DiningTable>(cur.count)
        while (cur.moveToNext()) list.add(cur.table())
        return list
    }

    /**
     * groupId may be null, which is stored as NULL and leaves the table ungrouped.
     */
    fun saveTable(t: DiningTable): Long =
        upsert("dining_table", t.id, "group_id" to t.groupId, "name" to t.name, "seats" to t.seats, "sort" to t.sort)

    /**
     * Only the dining_table row is deleted. Orders keep their table_id and their table_name copy.
     */
    fun deleteTable(id: Long) = delete("dining_table", id)

    //endregion

    //region ---------------- table states (dine-in mode) ----------------

    fun tableStates(groupId: Long?): List<TableState> {
        // d0..d1 is today's local day, inclusive. Only reservations that fall inside it are
        // attached to tables.
        val (d0, d1) = dayRange(now())

        // One row per open dine-in order, where unsent counts that order's lines whose status is
        // 0.
        val openCur = Cur(db.query(
            "SELECT o.id, o.table_id, o.total, o.guests, o.created_at, " +
                    "(SELECT COUNT(*) FROM order_item i WHERE i.order_id=o.id AND i.status=0) AS unsent " +
                    "FROM orders o WHERE o.status='OPEN' AND o.type='DINE_IN'", emptyArray()
        ))
        // The values are packed by position as [id, total, guests, created_at, unsent], and the
        // TableState builder below reads them back by index.
        val openRows = ArrayList<Pair<Long, List<Long>>>(openCur.count)
        while (openCur.moveToNext()) {
            openRows.add(openCur.long("table_id") to listOf(openCur.long("id"), openCur.long("total"),
                openCur.long("guests"), openCur.long("created_at"), openCur.long("unsent")))
        }
        // The map is keyed by table_id. If two open dine-in orders share a table, the later row
        // overwrites the earlier one.
        val open = openRows.toMap()

        // Waiters come from a second pass over the same open dine-in orders, keyed by table in the
        // same way.
        val waiterCur = Cur(db.query("SELECT table_id, waiter FROM orders WHERE status='OPEN' AND type='DINE_IN'",
            emptyArray()))
        val waiterRows = ArrayList<Pair<Long?, String>>(waiterCur.count)
        while (waiterCur.moveToNext()) waiterRows.add(waiterCur.getLong(0) to (waiterCur.getString(1) ?: ""))
        val waiter = waiterRows.toMap()

        // Gives the earliest reservation time per table among today's reservations with status 0
        // that have a table assigned.
        val resvCur = Cur(db.query(
            "SELECT table_id, MIN(at) FROM reservation WHERE status=0 AND at BETWEEN ? AND ? AND table_id IS NOT NULL GROUP BY table_id",
            arrayOf<Any?>(d0, d1)))
        val resvRows = ArrayList<Pair<Long?, Long?>>(resvCur.count)
        while (resvCur.moveToNext()) resvRows.add(resvCur.getLong(0) to resvCur.getLong(1))
        val resv = resvRows.toMap()

        // Builds one TableState per table of the chosen group, or of all groups when groupId is
        // null.
        return tables(groupId).map { t ->
            val o = open[t.id]
            // A table without an open order gets a null order id, total 0, 0 guests, a null start
            // time, false for unsent and a blank waiter. For example, an order with unsent=2
            // yields true for unsent.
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

    /**
     * Returns every printer regardless of device or active flag, ordered by id. printersHere
     * filters this list.
     */
    fun printers(): List<Printer> {
        val cur = Cur(db.query("SELECT * FROM printer ORDER BY id", emptyArray()))
        val list = ArrayList<Printer>(cur.count)
        while (cur.moveToNext()) list.add(cur.printer())
        return list
    }

    /**
     * A null id returns null without querying, which lets receiptPrinter pass a company setting
     * that may be missing.
     */
    fun printer(id: Long?): Printer? {
        if (id == null) return null
        val cur = Cur(db.query("SELECT * FROM printer WHERE id=?", arrayOf<Any?>(id)))
        val list = ArrayList<Printer>(cur.count)
        while (cur.moveToNext()) list.add(cur.printer())
        return list.firstOrNull()
    }

    /**
     * device is stored as given. A blank device makes printersHere treat the printer as usable on
     * every device.
     */
    fun savePrinter(p: Printer): Long = upsert("printer", p.id, "name" to p.name, "kind" to p.kind,
        "conn" to p.conn, "address" to p.address, "port" to p.port, "width" to p.width,
        "copies" to p.copies, "open_drawer" to p.openDrawer, "active" to p.active, "device" to p.device)

    /**
     * Only the printer row is deleted. Items and categories keep their printer_id.
     */
    fun deletePrinter(id: Long) = delete("printer", id)

    /** The company's receipt printer if active and usable here, else the first active STRUK printer here. */
    fun receiptPrinter(): Printer? =
        printer(company().receiptPrinterId)?.let { if (it.active && (it.device.isBlank() ||
                    it.device == deviceCode)) it else null }
            ?: printersHere().firstOrNull { it.active && it.kind == PrinterKind.RECEIPT }

    //endregion

    //region ---------------- categories ----------------

    private fun Cur.category() = Category(long("id"), str("name"), str("color"), int("sort"),
        longOrNull("printer_id"), bool("active"))

    /**
     * activeOnly inserts a fixed WHERE clause. The result is ordered by sort, then id.
     */
    fun categories(activeOnly: Boolean = false): List<Category> {
        val cur = Cur(db.query("SELECT * FROM category ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id",
            emptyArray()))
        val list = ArrayList<Category>(cur.count)
        while (cur.moveToNext()) list.add(cur.category())
        return list
    }

    /**
     * printerId may be null. addItem then falls back from an item without a printer to this
     * category printer.
     */
    fun saveCategory(c: Category): Long = upsert("category", c.id, "name" to c.name, "color" to c.color,
        "sort" to c.sort, "printer_id" to c.printerId, "active" to c.active)

    /**
     * Parses a comma list such as "3, 7,x" into [3, 7]. Blanks and non-numbers are dropped, and ""
     * gives an empty list. saveItem and saveDiscount write the matching form with
     * joinToString(",").
     */
    private fun ids(s: String) = s.split(',').mapNotNull { it.trim().toLongOrNull() }

    //endregion

    companion object {
        /** Inclusive millisecond bounds of the local days starting at the day of [t], spanning [days] days. */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            // The Calendar uses the default time zone and is truncated to local midnight of t's
            // day.
            val c = Calendar.getInstance().apply { timeInMillis = t; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            // s is that midnight. Adding days moves to a later midnight, and subtracting 1 ms
            // makes the upper bound inclusive for BETWEEN. For example, days=1 gives 00:00:00.000
            // to 23:59:59.999 of the same day, and days=7 covers a week.
            c.timeInMillis.let { s -> c.add(Calendar.DATE, days); return s to (c.timeInMillis - 1) }
        }
    }

    // ---------- Items ----------
    private fun item(c: Cur) = Item(
        c.long("id"), c.longOrNull("category_id"), c.str("name"), c.long("price"), c.long("price_takeaway"), c.long("price_delivery"), c.long("cost"),
        c.str("barcode"), c.bool("active"), c.int("sort"), ids(c.str("modifier_groups")), c.bool("ask_price"),
        c.bool("discountable"), c.longOrNull("printer_id"), c.bool("sold_out")
    )

    /**
     * Every filter is optional. With no arguments, all items are returned ordered by sort, then
     * name.
     */
    fun items(categoryId: Long? = null, activeOnly: Boolean = false, query: String = ""): List<Item> {
        // w collects clause texts and a collects their bind arguments in the same order, so each ?
        // lines up with its value.
        val w = mutableListOf<String>()
        val a = mutableListOf<Any?>()
        if (categoryId != null) { w += "category_id=?"; a += categoryId }
        if (activeOnly) w += "active=1"
        // The query matches a name substring or an exact barcode. Any % or _ inside the query acts
        // as a LIKE wildcard.
        if (query.isNotBlank()) { w += "(name LIKE ? OR barcode=?)"; a += "%$query%"; a += query }
        val where = if (w.isEmpty()) "" else "WHERE " + w.joinToString(" AND ")
        // When no filter is given, w is empty and the statement has no WHERE at all.
        val cur = Cur(db.query("SELECT * FROM item $where ORDER BY sort, name", *a.toTypedArray()))
        val list = ArrayList<Item>(cur.count)
        while (cur.moveToNext()) list.add(item(cur))
        return list
    }

    /**
     * Returns null when no row has this id.
     */
    fun item(id: Long): Item? {
        val cur = Cur(db.query("SELECT * FROM item WHERE id=?", id))
        val list = ArrayList<Item>(cur.count)
        while (cur.moveToNext()) list.add(item(cur))
        return list.firstOrNull()
    }

    /**
     * modifier_groups is stored as a comma list of ids, which ids() parses back when reading.
     */
    fun saveItem(i: Item): Long = upsert("item", i.id,
        "category_id" to i.categoryId, "name" to i.name, "price" to i.price, "price_takeaway" to i.priceTakeaway, "price_delivery" to i.priceDelivery,
        "cost" to i.cost, "barcode" to i.barcode, "active" to i.active, "sort" to i.sort,
        "modifier_groups" to i.modifierGroups.joinToString(","), "ask_price" to i.askPrice, "discountable" to i.discountable,
        "printer_id" to i.printerId, "sold_out" to i.soldOut)

    /**
     * Changes only the item row. Lines already on orders keep their quantities and totals.
     */
    fun setSoldOut(id: Long, soldOut: Boolean) {
        db.update("item", cv("sold_out" to soldOut), "id=?", arrayOf(id.toString()))
    }

    // ---------- Modifiers ----------
    fun modifierGroups(): List<ModifierGroup> {
        // Groups are ordered by sort, then id. min_sel and max_sel are stored as given.
        val cur = Cur(db.query("SELECT * FROM modifier_group ORDER BY sort, id"))
        val list = ArrayList<ModifierGroup>(cur.count)
        while (cur.moveToNext()) {
            list.add(ModifierGroup(cur.long("id"), cur.str("name"), cur.int("min_sel"), cur.int("max_sel"), cur.int("sort")))
        }
        return list
    }

    /**
     * Uses the id-0 insert rule of upsert.
     */
    fun saveModifierGroup(g: ModifierGroup): Long = upsert("modifier_group", g.id,
        "name" to g.name, "min_sel" to g.minSel, "max_sel" to g.maxSel, "sort" to g.sort)

    /**
     * Returns the modifiers of one group only, ordered by sort, then id.
     */
    fun modifiers(groupId: Long): List<Modifier> {
        val cur = Cur(db.query("SELECT * FROM modifier WHERE group_id=? ORDER BY sort, id", groupId))
        val list = ArrayList<Modifier>(cur.count)
        while (cur.moveToNext()) {
            list.add(Modifier(cur.long("id"), cur.long("group_id"), cur.str("name"), cur.long("price"), cur.int("sort")))
        }
        return list
    }

    /**
     * Uses the id-0 insert rule of upsert.
     */
    fun saveModifier(m: Modifier): Long = upsert("modifier", m.id,
        "group_id" to m.groupId, "name" to m.name, "price" to m.price, "sort" to m.sort)

    // ---------- Quick Notes ----------
    fun notes(kind: String): List<QuickNote> {
        // Notes of one kind, in creation order by id.
        val cur = Cur(db.query("SELECT * FROM quick_note WHERE kind=? ORDER BY id", kind))
        val list = ArrayList<QuickNote>(cur.count)
        while (cur.moveToNext()) list.add(QuickNote(cur.long("id"), cur.str("kind"), cur.str("text")))
        return list
    }

    /**
     * Uses the id-0 insert rule of upsert.
     */
    fun saveNote(n: QuickNote): Long = upsert("quick_note", n.id, "kind" to n.kind, "text" to n.text)
    fun deleteNote(id: Long) = delete("quick_note", id)

    // ---------- Payment Methods ----------
    private fun method(c: Cur) = PaymentMethod(c.long("id"), c.str("name"), c.int("type"), c.bool("open_drawer"), c.bool("active"), c.int("sort"))

    /**
     * activeOnly inserts a fixed WHERE clause. The result is ordered by sort, then id.
     */
    fun paymentMethods(activeOnly: Boolean = false): List<PaymentMethod> {
        val cur = Cur(db.query("SELECT * FROM payment_method ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id"))
        val list = ArrayList<PaymentMethod>(cur.count)
        while (cur.moveToNext()) list.add(method(cur))
        return list
    }

    /**
     * type is stored as an Int and copied into each payment row as method_type at payment time.
     */
    fun savePaymentMethod(m: PaymentMethod): Long = upsert("payment_method", m.id,
        "name" to m.name, "type" to m.type, "open_drawer" to m.openDrawer, "active" to m.active, "sort" to m.sort)

    /**
     * Past payment rows keep their method_name and method_type copies, so reports still group
     * them.
     */
    fun deletePaymentMethod(id: Long) = delete("payment_method", id)

    // ---------- Discounts / promo ----------
    private fun discount(c: Cur) = Discount(
        c.long("id"), c.str("name"), c.int("kind"), c.long("value"), c.int("scope"), c.bool("auto"),
        c.str("days"), c.str("start_time"), c.str("end_time"), ids(c.str("item_ids")), c.bool("active")
    )

    /**
     * Each call reads the whole discount table, and activeItemPromo calls this once per lookup.
     */
    fun discounts(): List<Discount> {
        val cur = Cur(db.query("SELECT * FROM discount ORDER BY id"))
        val list = ArrayList<Discount>(cur.count)
        while (cur.moveToNext()) list.add(discount(cur))
        return list
    }

    /**
     * item_ids is stored as a comma list that ids() parses back.
     */
    fun saveDiscount(d: Discount): Long = upsert("discount", d.id,
        "name" to d.name, "kind" to d.kind, "value" to d.value, "scope" to d.scope, "auto" to d.auto,
        "days" to d.days, "start_time" to d.startTime, "end_time" to d.endTime, "item_ids" to d.itemIds.joinToString(","),
        "active" to d.active)

    /**
     * Lines already discounted keep their stored disc_amt.
     */
    fun deleteDiscount(id: Long) = delete("discount", id)

    /** promotion (default ปิด) — current time พิจารณา auto + days + start/end; ถ้า >1 ตัว ใช้ value สูงสุด */
    var promoEnabled: Boolean = false

    /**
     * Returns null immediately while promoEnabled is false, so no discount row is read.
     */
    fun activeItemPromo(itemId: Long, at: Long = now()): Discount? {
        if (!promoEnabled) return null
        // The Calendar uses the default time zone, so days and times are local.
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        // Calendar.DAY_OF_WEEK: 1=Sun..7=Sat → 1=Mon..7=Sun
        val dow = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).toString()
        // hhmm is zero-padded, so string comparison with stored "HH:mm" values orders like clock
        // times. The start is inclusive and the end exclusive: with "11:00" to "14:00", 13:59
        // matches and 14:00 does not.
        val hhmm = "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        // The days check is a substring test on the stored string, e.g. "3" is found in "1,3,5";
        // blank days match every day.
        // On equal values, maxByOrNull keeps the first match, which is the lowest id because
        // discounts() orders by id.
        return discounts().filter { d ->
            d.active && d.auto && d.scope == 1 && itemId in d.itemIds &&
                (d.days.isBlank() || dow in d.days) &&
                (d.startTime.isBlank() || hhmm >= d.startTime) &&
                (d.endTime.isBlank() || hhmm < d.endTime)
        }.maxByOrNull { it.value }
    }

    /**
     * Computes the automatic promotion for a line of qty units at unit price. Kind 0 takes a
     * percentage of the line, and any other kind takes a fixed amount per unit, capped at the
     * line.
     */
    private fun promoAmount(itemId: Long?, unit: Long, qty: Int): Long {
        // A line not tied to a menu item gets no promotion.
        if (itemId == null) return 0L
        val d = activeItemPromo(itemId) ?: return 0
        // unit already includes the modifier total when called from addItem and setItemQty.
        val line = unit * qty
        // For example, unit 12345, qty 3 and 10% gives 3703.5, which rounds to 3704. Fixed 20000
        // on unit 15000 and qty 3 gives 60000, which is capped to 45000.
        return if (d.kind == 0) (line * d.value / 100.0).roundToLong() else (d.value * qty).coerceAtMost(line)
    }

    // ---------- Member types ----------
    fun memberTypes(): List<MemberType> {
        // Types are ordered by id. memberType scans this same list.
        val cur = Cur(db.query("SELECT * FROM member_type ORDER BY id"))
        val list = ArrayList<MemberType>(cur.count)
        while (cur.moveToNext()) {
            list.add(MemberType(cur.long("id"), cur.str("name"), cur.int("discount_pct"), cur.long("earn_per"), cur.long("point_value")))
        }
        return list
    }

    /**
     * A null id returns null without querying. Otherwise every type is loaded and scanned for the
     * id.
     */
    fun memberType(id: Long?): MemberType? = id?.let { mid -> memberTypes().firstOrNull { it.id == mid } }

    /**
     * Uses the id-0 insert rule of upsert.
     */
    fun saveMemberType(m: MemberType): Long = upsert("member_type", m.id,
        "name" to m.name, "discount_pct" to m.discountPct, "earn_per" to m.earnPer, "point_value" to m.pointValue)

    // ---------- Customers / members ----------
    private fun customer(c: Cur) = Customer(c.long("id"), c.str("name"), c.str("phone"), c.str("address"), c.str("note"),
        c.longOrNull("member_type_id"), c.long("points"), c.long("deposit"), c.long("total_spent"), c.int("visits"))

    /**
     * Returns at most 300 customers ordered by name.
     */
    fun customers(query: String = "", membersOnly: Boolean = false): List<Customer> {
        val w = StringBuilder("WHERE (name LIKE ? OR phone LIKE ?)")
        if (membersOnly) w.append(" AND member_type_id IS NOT NULL")
        // An empty query becomes "%%", which matches any customer whose name or phone is not null.
        val cur = Cur(db.query("SELECT * FROM customer $w ORDER BY name LIMIT 300", "%$query%", "%$query%"))
        val list = ArrayList<Customer>(cur.count)
        while (cur.moveToNext()) list.add(customer(cur))
        return list
    }

    /**
     * A null id returns null without querying.
     */
    fun customer(id: Long?): Customer? {
        if (id == null) return null
        val cur = Cur(db.query("SELECT * FROM customer WHERE id=?", id))
        val list = ArrayList<Customer>(cur.count)
        while (cur.moveToNext()) list.add(customer(cur))
        return list.firstOrNull()
    }

    fun customerByPhone(phone: String): Customer? {
        // Only digits are compared, and fewer than 6 yields null. The stored phone may be written
        // with separators ("0812-1111-2222"), so every customer with a phone is compared by its
        // digits; the exact match rejects partial hits, e.g. 0812345 inside 0812345678.
        val p = phone.filter { it.isDigit() }.takeIf { it.length >= 6 } ?: return null
        // Every customer with a non-empty phone is scanned in id order, so when two customers have
        // the same digits the lowest id wins.
        val cur = Cur(db.query("SELECT * FROM customer WHERE phone<>'' ORDER BY id", emptyArray()))
        return buildList { while (cur.moveToNext()) add(customer(cur)) }.firstOrNull { it.phone.filter { ch -> ch.isDigit() } == p }
    }

    /**
     * A new customer gets created_at. An update changes only the contact fields and member type,
     * leaving points, deposit, total_spent and visits to memberChange and the pay and void SQL.
     */
    fun saveCustomer(c: Customer): Long = if (c.id == 0L)
        db.insert("customer", cv(
            "name" to c.name, "phone" to c.phone, "address" to c.address, "note" to c.note,
            "member_type_id" to c.memberTypeId, "created_at" to now()))
    else upsert("customer", c.id, "name" to c.name, "phone" to c.phone, "address" to c.address, "note" to c.note, "member_type_id" to c.memberTypeId)

    /**
     * Orders keep their customer_name and customer_phone copies.
     */
    fun deleteCustomer(id: Long) = delete("customer", id)

    /**
     * Newest entries come first, capped at 200.
     */
    fun memberLogs(customerId: Long): List<MemberLog> {
        val cur = Cur(db.query("SELECT * FROM member_log WHERE customer_id=? ORDER BY at DESC LIMIT 200", customerId))
        val list = ArrayList<MemberLog>(cur.count)
        while (cur.moveToNext()) {
            list.add(MemberLog(cur.long("id"), cur.str("kind"), cur.long("amount"), cur.long("balance"), cur.str("ref"), cur.long("at"), cur.str("staff")))
        }
        return list
    }

    /** เพิ่ม/ลด point หรือ deposit — kind DEPOSIT ปรับ deposit, kind อื่นปรับ points */
    private fun memberChange(customerId: Long, kind: String, delta: Long, ref: String, staff: String) {
        // Any kind other than "DEPOSIT" adjusts points. Callers here pass "POIN" for that.
        val col = if (kind == "DEPOSIT") "deposit" else "points"
        // The increment is done in SQL in a single statement. col can only be one of two fixed
        // column names.
        db.exec("UPDATE customer SET $col = $col + ? WHERE id=?", arrayOf(delta, customerId))
        // The balance is read back after the update and stored in the log. For example, points 120
        // and delta -30 log amount -30 with balance 90.
        val bal = db.scalarLong("SELECT $col FROM customer WHERE id=?", customerId)
        db.insert("member_log", cv(
            "customer_id" to customerId, "kind" to kind, "amount" to delta, "balance" to bal,
            "ref" to ref, "at" to now(), "staff" to staff))
    }


    // ------------------------------------------------------------------
    // Mapping
    // ------------------------------------------------------------------

    private fun Cur.order() = Order(
        id = long("id"), number = str("number"), type = OrderType.valueOf(str("type")),
        tableId = longOrNull("table_id"), tableName = str("table_name"), guests = int("guests"),
        customerId = longOrNull("customer_id"), customerName = str("customer_name"),
        customerPhone = str("customer_phone"), address = str("address"), tabName = str("tab_name"),
        status = str("status"), waiter = str("waiter"), cashier = str("cashier"),
        createdAt = long("created_at"), paidAt = longOrNull("paid_at"),
        subtotal = long("subtotal"), discName = str("disc_name"), discKind = int("disc_kind"),
        discValue = long("disc_value"), discAmt = long("disc_amt"),
        serviceRate = dbl("service_rate"), serviceAmt = long("service_amt"),
        taxRate = dbl("tax_rate"), taxAmt = long("tax_amt"), taxIncluded = bool("tax_included"),
        deliveryFee = long("delivery_fee"), rounding = long("rounding"), total = long("total"),
        paid = long("paid"), change = long("change_amt"), cost = long("cost"),
        note = str("note"), deliveryStatus = int("delivery_status"), driver = str("driver"),
        voidReason = str("void_reason"), voidedBy = str("voided_by"), refundAmt = long("refund_amt"),
        shiftId = longOrNull("shift_id"), pointsEarned = long("points_earned")
    )

    /**
     * Reads a JSON array of objects with id, n and p. Blank text and malformed JSON both give an
     * empty list instead of throwing, and missing keys default to 0 or "".
     */
    private fun parseMods(s: String): List<ChosenMod> =
        if (s.isBlank()) emptyList() else runCatching {
            val a = JSONArray(s)
            (0 until a.length()).map {
                // optLong and optString avoid exceptions on missing or mistyped keys.
                val o = a.getJSONObject(it); ChosenMod(o.optLong("id"), o.optString("n"), o.optLong("p"))
            }
        }.getOrDefault(emptyList())

    /**
     * Writes the same three keys that parseMods reads, so a round trip keeps id, name and price.
     */
    private fun modsJson(m: List<ChosenMod>): String {
        val a = JSONArray()
        m.forEach { a.put(JSONObject().put("id", it.id).put("n", it.name).put("p", it.price)) }
        return a.toString()
    }

    private fun Cur.orderItem() = OrderItem(
        id = long("id"), orderId = long("order_id"), itemId = longOrNull("item_id"),
        name = str("name"), category = str("category"),
        price = long("price"), cost = long("cost"), qty = int("qty"),
        mods = parseMods(str("mods")), modTotal = long("mod_total"),
        note = str("note"), discAmt = long("disc_amt"), discountable = bool("discountable"),
        status = int("status"), voidReason = str("void_reason"),
        printerId = longOrNull("printer_id"), staff = str("staff"), createdAt = long("created_at")
    )

    // ------------------------------------------------------------------
    // Reads
    // ------------------------------------------------------------------

    fun order(id: Long): Order? {
        // Returns null for an unknown id. Most write paths below use that null to stop early.
        val cur = Cur(db.query("SELECT * FROM orders WHERE id=?", arrayOf(id)))
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        return list.firstOrNull()
    }

    /**
     * Lines are ordered by id, which is the order in which they were inserted. Voided lines are
     * included.
     */
    fun orderItems(orderId: Long): List<OrderItem> {
        val cur = Cur(db.query("SELECT * FROM order_item WHERE order_id=? ORDER BY id", arrayOf(orderId)))
        val list = ArrayList<OrderItem>(cur.count)
        while (cur.moveToNext()) list.add(cur.orderItem())
        return list
    }

    /**
     * Payments of one order in insertion order. voidOrder reads them to refund by method type.
     */
    fun payments(orderId: Long): List<Payment> {
        val cur = Cur(db.query("SELECT * FROM payment WHERE order_id=? ORDER BY id", arrayOf(orderId)))
        val list = ArrayList<Payment>(cur.count)
        while (cur.moveToNext()) {
            list.add(
                Payment(
                    cur.long("id"), cur.long("order_id"), cur.longOrNull("method_id"), cur.str("method_name"),
                    cur.int("method_type"), cur.long("amount"), cur.long("tendered"), cur.long("change_amt"),
                    cur.long("at"), cur.str("cashier")
                )
            )
        }
        return list
    }

    /** Orders still open, optionally limited to one type. */
    fun openOrders(type: OrderType? = null): List<Order> {
        // Open orders of every type, or of one type, oldest first.
        val cur = if (type == null)
            Cur(db.query("SELECT * FROM orders WHERE status='OPEN' ORDER BY created_at", emptyArray()))
        else Cur(
            db.query(
                "SELECT * FROM orders WHERE status='OPEN' AND type=? ORDER BY created_at",
                arrayOf(type.name)
            )
        )
        // Each row is mapped through Cur.order, so an unknown stored type fails in
        // OrderType.valueOf.
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        return list
    }

    /**
     * If several open dine-in orders share the table, the first row returned is used.
     */
    fun openOrderForTable(tableId: Long): Order? {
        val cur = Cur(
            db.query(
                "SELECT * FROM orders WHERE status='OPEN' AND type='DINE_IN' AND table_id=?",
                arrayOf(tableId)
            )
        )
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        return list.firstOrNull()
    }

    // ------------------------------------------------------------------
    // Create a bill
    // ------------------------------------------------------------------

    private fun nextNumber(): String {
        // Counts every order created since local midnight, including voided and split ones, and
        // adds one, so the sequence restarts each day.
        val today = dayRange(now()).first
        val count = db.scalarLong(
            "SELECT COUNT(*) FROM orders WHERE created_at>=?", today
        ) + 1
        // The prefix uses Date() in the default zone, and the count is padded to three digits: the
        // 12th order gives "yyMMdd-012", and the 1000th is not truncated.
        return SimpleDateFormat("yyMMdd", Locale.US).format(Date()) + "-" +
            count.toString().padStart(3, '0')
    }

    /**
     * Inserts an OPEN order and returns its id. The line list starts empty, so the totals stay at
     * their column defaults until recalc runs.
     */
    fun createOrder(
        type: OrderType,
        table: DiningTable?,
        guests: Int,
        staff: String,
        label: String = "",
        customer: Customer? = null
    ): Long {
        // The company settings are read once. Rates are copied into the order row, so later
        // setting changes do not alter this order's rates, while recalc still takes rounding from
        // the current settings.
        val c = company()
        // When service is set to dine-in only, orders other than dine-in and tabs get no service rate
        val apply = !c.serviceDineInOnly ||
            type == OrderType.DINE_IN || type == OrderType.TAB
        // Non-table orders get a null table_id and a blank table_name. Only DELIVERY orders get
        // the configured delivery fee.
        val id = db.insert(
            "orders", cv(
                "number" to nextNumber(), "type" to type.name,
                "table_id" to table?.id, "table_name" to (table?.name ?: ""),
                "guests" to guests, "tab_name" to label,
                "status" to "OPEN", "waiter" to staff,
                "created_at" to now(),
                "service_rate" to if (apply) c.serviceRate else 0.0,
                "tax_rate" to c.taxRate, "tax_included" to c.taxIncluded,
                "delivery_fee" to if (type == OrderType.DELIVERY) c.deliveryFee else 0L
            )
        )
        // This runs after the insert because it needs the id. setCustomer may also apply a member
        // discount and recalculates.
        if (customer != null) setCustomer(id, customer)
        // The id comes from db.insert.
        return id
    }

    /**
     * No recalc is done because the note does not affect totals. It does affect whether addItem
     * merges a new line into this one.
     */
    fun setItemNote(orderItemId: Long, note: String) {
        db.update("order_item", cv("note" to note), "id=?", arrayOf(orderItemId.toString()))
    }

    /** Deletes the order if it is still open and has no items. */
    fun discardIfEmpty(orderId: Long) {
        // Every order_item row is counted, including voided ones, so an order with only voided
        // lines is kept.
        if (db.scalarLong("SELECT COUNT(*) FROM order_item WHERE order_id=?", orderId) == 0L) {
            // The status condition keeps a paid or voided order from being deleted here.
            db.delete("orders", "id=? AND status='OPEN'", arrayOf(orderId.toString()))
        }
    }

    /**
     * Both the id and the name copy change, since receipts and reports read table_name from the
     * order row.
     */
    fun moveTable(orderId: Long, table: DiningTable) {
        db.update(
            "orders", cv("table_id" to table.id, "table_name" to table.name),
            "id=?", arrayOf(orderId.toString())
        )
    }

    // ------------------------------------------------------------------
    // Recalculate totals from lines
    // ------------------------------------------------------------------

    fun recalc(orderId: Long) {
        // An unknown order id does nothing.
        val o = order(orderId) ?: return
        // The rounding unit and mode come from the current settings, while the rates come from the
        // order row.
        val c = company()
        // status 9 marks a voided line
        val lines = orderItems(orderId).filter { it.status != ItemStatus.VOID }
        // Each non-void line contributes its lineTotal and discountable flag, and the order-level
        // discount settings are passed as stored.
        val r = Calc.compute(
            CalcInput(
                lines = lines.map { CalcLine(it.lineTotal, it.discountable) },
                discKind = o.discKind, discValue = o.discValue,
                serviceRate = o.serviceRate, taxRate = o.taxRate, taxIncluded = o.taxIncluded,
                deliveryFee = o.deliveryFee,
                roundingUnit = c.roundingUnit, roundingMode = c.roundingMode
            )
        )
        // Cost is unit cost times qty summed over non-void lines. For example, 4000×3 plus 2500×2
        // gives 17000.
        val cost = lines.sumOf { it.cost * it.qty }
        // Only derived columns are written. disc_kind and disc_value stay as set by
        // setOrderDiscount.
        db.update(
            "orders", cv(
                "subtotal" to r.subtotal, "disc_amt" to r.discAmt,
                "service_amt" to r.serviceAmt, "tax_amt" to r.taxAmt,
                "rounding" to r.rounding, "total" to r.total, "cost" to cost
            ), "id=?", arrayOf(orderId.toString())
        )
    }

    // ------------------------------------------------------------------
    // Receipts & history
    // ------------------------------------------------------------------

    fun receipts(from: Long, to: Long, query: String = ""): List<Order> {
        // Covers non-open orders, both paid and voided, whose paid_at, or created_at when never
        // paid, lies within from..to inclusive. The CAST keeps the comparison numeric, the result
        // is newest first and it is capped at 500.
        val cur = Cur(
            db.query(
                "SELECT * FROM orders WHERE status<>'OPEN' " +
                    "AND COALESCE(paid_at, created_at) BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER) " +
                    "AND (number LIKE ? OR customer_name LIKE ? OR table_name LIKE ?) " +
                    "ORDER BY COALESCE(paid_at, created_at) DESC LIMIT 500",
                arrayOf(from, to, "%$query%", "%$query%", "%$query%")
            )
        )
        // The three LIKE arguments share one pattern, so a blank query matches every row whose
        // fields are not null.
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        return list
    }

    // ------------------------------------------------------------------
    // Kitchen queue — items still to be cooked, grouped by order
    // ------------------------------------------------------------------

    fun kitchenQueue(): List<KitchenTicket> {
        // item status 1 = waiting in the kitchen
        val cur = Cur(
            db.query(
                "SELECT i.* FROM order_item i JOIN orders o ON o.id=i.order_id " +
                    "WHERE i.status=? AND o.status<>'VOID' ORDER BY i.created_at",
                arrayOf(ItemStatus.SENT)
            )
        )
        // Sent lines from orders that are not voided, oldest line first.
        val items = ArrayList<OrderItem>(cur.count)
        while (cur.moveToNext()) items.add(cur.orderItem())
        // Lines are grouped per order with one order() query each. Groups whose order no longer
        // loads are dropped, and KitchenQueueComparator decides the final order.
        return items.groupBy { it.orderId }.mapNotNull { (oid, ls) ->
            order(oid)?.let { KitchenTicket(it, ls) }
        }.sortedWith(KitchenQueueComparator())
    }

    /**
     * Marks a single line DONE whatever its current status.
     */
    fun setItemDone(orderItemId: Long) {
        db.update("order_item", cv("status" to ItemStatus.DONE), "id=?", arrayOf(orderItemId.toString()))
    }

    /**
     * Only lines still at status "1" change, so voided or already finished lines stay as they are.
     */
    fun setOrderItemsDone(orderId: Long) {
        db.update(
            "order_item", cv("status" to ItemStatus.DONE),
            "order_id=? AND status=?", arrayOf(orderId.toString(), "1")
        )
    }

    // ------------------------------------------------------------------
    // Delivery dispatch
    // ------------------------------------------------------------------

    fun deliveries(includeDone: Boolean): List<Order> {
        // today is local midnight, used to limit finished deliveries to those created today.
        val today = dayRange(now()).first
        // With includeDone false, orders whose delivery_status is 3 or higher are hidden.
        val done = if (includeDone) "" else "AND delivery_status<3"
        // Open deliveries of any date, plus those created today, excluding voided ones, newest
        // first.
        val cur = Cur(
            db.query(
                "SELECT * FROM orders WHERE type='DELIVERY' AND status<>'VOID' " +
                    "AND (status='OPEN' OR created_at>=?) $done ORDER BY created_at DESC",
                arrayOf(today)
            )
        )
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        return list
    }

    /**
     * Only delivery_status always changes. A null driver leaves the driver column as it is, while
     * "" clears it.
     */
    fun setDelivery(orderId: Long, status: Int, driver: String?) {
        val v = cv("delivery_status" to status)
        // The key is added to the values only when a driver is given.
        driver?.let { v["driver"] = it }
        db.update("orders", v, "id=?", arrayOf(orderId.toString()))
    }

    // ------------------------------------------------------------------
    // Shifts
    // ------------------------------------------------------------------

    private fun Cur.shift() = Shift(
        long("id"), long("opened_at"), longOrNull("closed_at"), str("opened_by"), str("closed_by"),
        long("opening_cash"), long("cash_sales"), long("cash_in"), long("cash_out"),
        long("expected"), long("counted"), long("diff"), str("note")
    )

    /**
     * Returns the newest shift with no closed_at. If several are open, the highest id wins.
     */
    fun currentShift(): Shift? {
        val cur = Cur(
            db.query(
                "SELECT * FROM shift WHERE closed_at IS NULL ORDER BY id DESC LIMIT 1", emptyArray()
            )
        )
        // With no open shift, the list stays empty and the result is null.
        val list = ArrayList<Shift>(cur.count)
        while (cur.moveToNext()) list.add(cur.shift())
        return list.firstOrNull()
    }

    /**
     * limit is an Int interpolated as a number. The newest shifts come first.
     */
    fun shifts(limit: Int = 60): List<Shift> {
        val cur = Cur(db.query("SELECT * FROM shift ORDER BY id DESC LIMIT $limit", emptyArray()))
        val list = ArrayList<Shift>(cur.count)
        while (cur.moveToNext()) list.add(cur.shift())
        return list
    }


    /**
     * Does not look for an already open shift. currentShift then picks the newest one.
     */
    fun openShift(openingCash: Long, staff: String): Long = db.insert("shift", cv(
        "opened_at" to now(), "opened_by" to staff, "opening_cash" to openingCash))

    /**
     * Writes to a given shift with no check that it is open. voidOrder and topUpDeposit use it
     * after looking up the current shift themselves.
     */
    fun addCashMoveRaw(shiftId: Long, kind: String, amount: Long, note: String, staff: String) {
        db.insert("cash_move", cv("shift_id" to shiftId, "kind" to kind, "amount" to amount,
            "note" to note, "at" to now(), "staff" to staff))
    }

    /**
     * Returns false and writes nothing when no shift is open.
     */
    fun addCashMove(kind: String, amount: Long, note: String, staff: String): Boolean {
        val shift = currentShift() ?: return false
        addCashMoveRaw(shift.id, kind, amount, note, staff)
        return true
    }

    /**
     * Moves of one shift, oldest first.
     */
    fun cashMoves(shiftId: Long): List<CashMove> {
        val cur = Cur(db.query("SELECT * FROM cash_move WHERE shift_id=? ORDER BY at", arrayOf(shiftId)))
        val list = ArrayList<CashMove>(cur.count)
        while (cur.moveToNext()) {
            list.add(CashMove(long_(cur, "id"), longOrNull(cur, "shift_id"), str(cur, "kind"),
                long_(cur, "amount"), str(cur, "note"), long_(cur, "at"), str(cur, "staff")))
        }
        return list
    }

    fun shiftSummary(s: Shift): ShiftSummary {
        // Cash sales are payments with method_type 0 that carry this shift id. The join drops
        // payments whose order row no longer exists.
        val cashSales = scalarLong(db,
            "SELECT SUM(p.amount) FROM payment p JOIN orders o ON o.id=p.order_id WHERE p.shift_id=? AND p.method_type=0", s.id)
        val cashIn = scalarLong(db, "SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='IN'", s.id)
        val cashOut = scalarLong(db, "SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='OUT'", s.id)
        // Totals per method name, largest first. Grouping uses the name copied at payment time, so
        // renaming a method splits its totals.
        val cur = Cur(db.query("SELECT method_name, SUM(amount) FROM payment WHERE shift_id=? GROUP BY method_name ORDER BY 2 DESC",
            arrayOf(s.id)))
        val byMethod = ArrayList<Pair<String, Long>>(cur.count)
        while (cur.moveToNext()) {
            byMethod.add((cur.getString(0) ?: "") to cur.getLong(1))
        }
        // Only PAID orders with this shift id count. Voided ones are left out of orderCount and
        // revenue.
        val orderCount = scalarLong(db, "SELECT COUNT(*) FROM orders WHERE shift_id=? AND status='PAID'", s.id)
        val revenue = scalarLong(db, "SELECT SUM(total) FROM orders WHERE shift_id=? AND status='PAID'", s.id)
        // Expected cash is opening + cash sales + cash in − cash out. For example, 500000 +
        // 1250000 + 100000 − 75000 gives 1775000. A voided cash sale stays in cash sales and is
        // offset by the OUT move that voidOrder writes.
        return ShiftSummary(s, cashSales, cashIn, cashOut, s.openingCash + cashSales + cashIn - cashOut, byMethod, orderCount, revenue)
    }

    // ================== Expense & Waktu Kerja ==================

    fun expenseCategories(): List<Pair<Long, String>> {
        // Returns id and name pairs ordered by name.
        val cur = Cur(db.query("SELECT id, name FROM expense_category ORDER BY name", emptyArray()))
        val list = ArrayList<Pair<Long, String>>(cur.count)
        while (cur.moveToNext()) {
            list.add(cur.getLong(0) to (cur.getString(1) ?: ""))
        }
        return list
    }
    /**
     * Uses the id-0 insert rule of upsert.
     */
    fun saveExpenseCategory(id: Long, name: String) = upsert("expense_category", id, "name" to name)
    /**
     * Expenses store the category as text, so they keep it after this delete.
     */
    fun deleteExpenseCategory(id: Long) = delete("expense_category", id)

    /**
     * from and to are inclusive, and the newest expense comes first.
     */
    fun expenses(from: Long, to: Long): List<Expense> {
        val cur = Cur(db.query("SELECT * FROM expense WHERE at BETWEEN ? AND ? ORDER BY at DESC", arrayOf(from, to)))
        val list = ArrayList<Expense>(cur.count)
        while (cur.moveToNext()) {
            list.add(Expense(long_(cur, "id"), str(cur, "category"), str(cur, "name"), long_(cur, "amount"),
                long_(cur, "at"), str(cur, "staff"), str(cur, "note"), bool(cur, "from_drawer")))
        }
        return list
    }
    /**
     * Deletes only the expense row, with no matching cash move.
     */
    fun deleteExpense(id: Long) = delete("expense", id)

    /**
     * clock_out stays null while a user is clocked in.
     */
    private fun work(c: Cur) = WorkTime(long_(c, "id"), long_(c, "user_id"), str(c, "user_name"),
        long_(c, "clock_in"), longOrNull(c, "clock_out"), long_(c, "hourly_pay"))
    /**
     * Returns the user's newest open record, or null when they are clocked out.
     */
    fun openClock(userId: Long): WorkTime? {
        val cur = Cur(db.query("SELECT * FROM work_time WHERE user_id=? AND clock_out IS NULL ORDER BY id DESC LIMIT 1", arrayOf(userId)))
        val list = ArrayList<WorkTime>(cur.count)
        while (cur.moveToNext()) {
            list.add(work(cur))
        }
        return list.firstOrNull()
    }
    /** Absen masuk / keluar. Kembalikan true = baru masuk, false = baru keluar. */
    fun toggleClock(u: User): Boolean {
        val open = openClock(u.id)
        if (open == null) {
            // hourly_pay is copied at clock-in, so later pay changes do not alter this record.
            db.insert("work_time", cv("user_id" to u.id, "user_name" to u.name, "clock_in" to now(), "hourly_pay" to u.hourlyPay))
            return true
        }
        // Closes the same open record that openClock found.
        db.update("work_time", cv("clock_out" to now()), "id=?", arrayOf(open.id.toString()))
        return false
    }
    /**
     * Records are selected by clock_in within from..to inclusive, so a shift that starts before
     * from is left out.
     */
    fun workTimes(from: Long, to: Long): List<WorkTime> {
        val cur = Cur(db.query("SELECT * FROM work_time WHERE clock_in BETWEEN ? AND ? ORDER BY clock_in DESC", arrayOf(from, to)))
        val list = ArrayList<WorkTime>(cur.count)
        while (cur.moveToNext()) {
            list.add(work(cur))
        }
        return list
    }
    /**
     * Deletes a single work_time row.
     */
    fun deleteWorkTime(id: Long) = delete("work_time", id)

    // ================== Reservasi ==================

    private fun reservation(c: Cur) = Reservation(long_(c, "id"), str(c, "name"), str(c, "phone"), int_(c, "guests"),
        longOrNull(c, "table_id"), str(c, "table_name"), long_(c, "at"), str(c, "note"), long_(c, "dp"), int_(c, "status"))
    /**
     * from and to are inclusive, and the earliest reservation comes first.
     */
    fun reservations(from: Long, to: Long): List<Reservation> {
        val cur = Cur(db.query("SELECT * FROM reservation WHERE at BETWEEN ? AND ? ORDER BY at", arrayOf(from, to)))
        val list = ArrayList<Reservation>(cur.count)
        while (cur.moveToNext()) {
            list.add(reservation(cur))
        }
        return list
    }
    /**
     * table_name is stored as a copy next to table_id.
     */
    fun saveReservation(r: Reservation): Long = upsert("reservation", r.id,
        "name" to r.name, "phone" to r.phone, "guests" to r.guests, "table_id" to r.tableId,
        "table_name" to r.tableName, "at" to r.at, "note" to r.note, "dp" to r.dp, "status" to r.status)
    /**
     * Changing status changes whether tableStates shows the reservation, since it reads status 0
     * only.
     */
    fun setReservationStatus(id: Long, status: Int) {
        db.update("reservation", cv("status" to status), "id=?", arrayOf(id.toString()))
    }
    /**
     * Deletes a single reservation row.
     */
    fun deleteReservation(id: Long) = delete("reservation", id)

    // ================== Inventaris ==================

    private fun ingredient(c: Cur) = Ingredient(long_(c, "id"), str(c, "name"), str(c, "unit"),
        dbl(c, "stock"), dbl(c, "min_stock"), dbl(c, "cost_per_unit"), bool(c, "active"))
    /**
     * An empty query matches every ingredient with a non-null name. Results are ordered by name.
     */
    fun ingredients(query: String = ""): List<Ingredient> {
        val cur = Cur(db.query("SELECT * FROM ingredient WHERE name LIKE ? ORDER BY name", arrayOf("%$query%")))
        val list = ArrayList<Ingredient>(cur.count)
        while (cur.moveToNext()) {
            list.add(ingredient(cur))
        }
        return list
    }
    /**
     * Active ingredients whose stock is at or below min_stock, including those exactly at the
     * minimum.
     */
    fun lowStock(): List<Ingredient> {
        val cur = Cur(db.query("SELECT * FROM ingredient WHERE active=1 AND stock<=min_stock ORDER BY name", emptyArray()))
        val list = ArrayList<Ingredient>(cur.count)
        while (cur.moveToNext()) {
            list.add(ingredient(cur))
        }
        return list
    }
    /**
     * stock is written only on insert. Updates leave it alone, so it changes only through
     * moveStock.
     */
    fun saveIngredient(i: Ingredient): Long =
        if (i.id == 0L) db.insert("ingredient", cv("name" to i.name, "unit" to i.unit, "stock" to i.stock,
            "min_stock" to i.minStock, "cost_per_unit" to i.costPerUnit, "active" to i.active))
        else upsert("ingredient", i.id, "name" to i.name, "unit" to i.unit, "min_stock" to i.minStock,
            "cost_per_unit" to i.costPerUnit, "active" to i.active)

    /**
     * iname and unit come from the joined ingredient row.
     */
    private fun recipeLine(c: Cur) = RecipeLine(long_(c, "id"), longOrNull(c, "item_id"), longOrNull(c, "modifier_id"),
        long_(c, "ingredient_id"), str(c, "iname"), str(c, "unit"), dbl(c, "qty"))
    /** Resep untuk item produk, atau untuk modifier (dipilih salah satu). */
    fun recipe(itemId: Long? = null, modifierId: Long? = null): List<RecipeLine> {
        // itemId wins when both are given. With both null, modifier_id=? binds NULL, which matches
        // no row.
        if (itemId != null) {
            val cur = Cur(db.query("SELECT r.*, g.name AS iname, g.unit FROM recipe r JOIN ingredient g ON g.id=r.ingredient_id WHERE r.item_id=?", arrayOf(itemId)))
            val list = ArrayList<RecipeLine>(cur.count)
            while (cur.moveToNext()) {
                list.add(recipeLine(cur))
            }
            return list
        }
        val cur = Cur(db.query("SELECT r.*, g.name AS iname, g.unit FROM recipe r JOIN ingredient g ON g.id=r.ingredient_id WHERE r.modifier_id=?", arrayOf(modifierId)))
        val list = ArrayList<RecipeLine>(cur.count)
        while (cur.moveToNext()) {
            list.add(recipeLine(cur))
        }
        return list
    }
    /**
     * Always inserts, so adding the same ingredient twice yields two lines and both are counted.
     */
    fun saveRecipeLine(itemId: Long?, modifierId: Long?, ingredientId: Long, qty: Double) {
        db.insert("recipe", cv("item_id" to itemId, "modifier_id" to modifierId, "ingredient_id" to ingredientId, "qty" to qty))
    }
    /**
     * Deletes a single recipe line.
     */
    fun deleteRecipeLine(id: Long) = delete("recipe", id)

    /** Modal resep satu item menu (jumlah biaya bahan per porsi). */
    fun recipeCost(itemId: Long): Long =
        recipe(itemId).sumOf { it.qty * scalarDouble(db, "SELECT cost_per_unit FROM ingredient WHERE id=?", it.ingredientId) }.roundToLong()

    /** Catat gerakan stok + ubah stok bahan. qty positif = masuk, negatif = keluar. */
    fun moveStock(ingredientId: Long, kind: String, qty: Double, unitCost: Double, ref: String, note: String, staff: String) {
        // A zero quantity writes neither the stock nor a log row.
        if (qty == 0.0) return
        // The increment is done in SQL. A negative qty lowers stock, with no floor applied here.
        db.exec("UPDATE ingredient SET stock = stock + ? WHERE id=?", arrayOf(qty, ingredientId))
        // The log keeps the signed qty. For example, selling 0.6 kg is logged as -0.6.
        db.insert("stock_move", cv("ingredient_id" to ingredientId, "kind" to kind, "qty" to qty,
            "unit_cost" to unitCost, "ref" to ref, "note" to note, "at" to now(), "staff" to staff))
    }

    /** Kurangi/kembalikan bahan sesuai pesanan. sign < 0 = pengurangan (JUAL), + = pengembalian (REFUND). */
    private fun deductStock(orderId: Long, ref: String, sign: Double, staff: String) {
        // need sums quantities per ingredient across all lines, so each ingredient gets a single
        // stock_move.
        val need = HashMap<Long, Double>()
        // A missing key starts at 0.0.
        fun add(ing: Long, q: Double) { need[ing] = (need[ing] ?: 0.0) + q }
        // Voided lines are skipped, so they neither consume nor return stock.
        for (item in orderItems(orderId).filter { it.status != ItemStatus.VOID }) {
            // Recipe qty is scaled by line qty. For example, 0.2 kg per portion times 3 portions
            // gives 0.6.
            item.itemId?.let { id -> recipe(itemId = id).forEach { add(it.ingredientId, it.qty * item.qty) } }
            // Each chosen modifier's recipe is also scaled by the line qty.
            for (mod in item.mods) recipe(modifierId = mod.id).forEach { add(it.ingredientId, it.qty * item.qty) }
        }
        // A negative sign logs a sale and a positive sign logs a return.
        val kind = if (sign < 0) "JUAL" else "REFUND"
        // The unit cost is logged as 0.0, and ref carries the order number.
        for ((ing, q) in need) moveStock(ing, kind, q * sign, 0.0, ref, "", staff)
    }

    // ================== Pembelian ==================

    fun purchases(from: Long, to: Long): List<Purchase> {
        // from and to are inclusive, and the newest purchase comes first.
        val cur = Cur(db.query("SELECT * FROM purchase WHERE at BETWEEN ? AND ? ORDER BY at DESC", arrayOf(from, to)))
        val list = ArrayList<Purchase>(cur.count)
        while (cur.moveToNext()) {
            list.add(Purchase(long_(cur, "id"), str(cur, "vendor_name"), long_(cur, "at"), long_(cur, "total"),
                str(cur, "note"), str(cur, "staff"), str(cur, "kind")))
        }
        return list
    }

    /**
     * ingredientId is a Long interpolated as a number. null lists moves for all ingredients.
     */
    fun stockMoves(ingredientId: Long?, from: Long, to: Long): List<StockMove> {
        val filter = if (ingredientId != null) "AND m.ingredient_id=$ingredientId" else ""
        // The result is newest first and capped at 500.
        val cur = Cur(db.query("SELECT m.*, g.name AS iname, g.unit FROM stock_move m JOIN ingredient g ON g.id=m.ingredient_id " +
            "WHERE m.at BETWEEN ? AND ? $filter ORDER BY m.at DESC LIMIT 500", arrayOf(from, to)))
        val list = ArrayList<StockMove>(cur.count)
        while (cur.moveToNext()) {
            list.add(StockMove(long_(cur, "id"), long_(cur, "ingredient_id"), str(cur, "iname"), str(cur, "unit"),
                str(cur, "kind"), dbl(cur, "qty"), dbl(cur, "unit_cost"), str(cur, "ref"), str(cur, "note"),
                long_(cur, "at"), str(cur, "staff")))
        }
        return list
    }

    /**
     * Vendors are ordered by name.
     */
    fun vendors(): List<Vendor> {
        val cur = Cur(db.query("SELECT * FROM vendor ORDER BY name", emptyArray()))
        val list = ArrayList<Vendor>(cur.count)
        while (cur.moveToNext()) {
            list.add(Vendor(long_(cur, "id"), str(cur, "name"), str(cur, "contact"), str(cur, "phone"), str(cur, "address")))
        }
        return list
    }
    /**
     * Uses the id-0 insert rule of upsert.
     */
    fun saveVendor(v: Vendor): Long = upsert("vendor", v.id,
        "name" to v.name, "contact" to v.contact, "phone" to v.phone, "address" to v.address)
    /**
     * Past purchases keep their vendor_name copy.
     */
    fun deleteVendor(id: Long) = delete("vendor", id)

    // ---- reports ----
    fun report(from: Long, to: Long): Report {
        // Paid orders are selected by paid_at. from and to are Longs written into the SQL as
        // numbers.
        val paid = "o.status='PAID' AND o.paid_at BETWEEN $from AND $to"
        // Voided orders are selected by created_at. Reasons starting with "Digabung", which
        // mergeOrders writes, are excluded, so merged bills are not counted as voids.
        val isVoid = "o.status='VOID' AND o.created_at BETWEEN $from AND $to AND o.void_reason NOT LIKE 'Digabung%'"

        // Each row is read as label, qty as a Double, amount, and an optional fourth column. A
        // null label becomes "-".
        fun rows(sql: String): List<Row> = Cur(db.query(sql)).let { c ->
            buildList {
                while (c.moveToNext()) add(
                    Row(
                        c.getString(0) ?: "-",
                        c.getDouble(1),
                        c.getLong(2),
                        if (c.columnCount > 3) c.getLong(3) else 0
                    )
                )
            }
        }

        // Gross is (price + mod_total) × qty over non-void lines of paid orders, before any
        // discount. For example, 2 × (25000 + 3000) gives 56000.
        val header = db.scalarLong(
            "SELECT SUM((i.price+i.mod_total)*i.qty) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $paid AND i.status<>9"
        )
        // Sums one orders column over the same paid filter.
        fun sum(col: String) = db.scalarLong("SELECT SUM($col) FROM orders o WHERE $paid")

        // The arguments follow Report's field order: counts, gross and line discounts, the order
        // totals, voids, expenses, breakdowns and labor. The voided amount uses refund_amt when it
        // is positive, otherwise the order total.
        return Report(
            from, to,
            db.scalarLong("SELECT COUNT(*) FROM orders o WHERE $paid"),
            sum("guests"),
            header,
            db.scalarLong(
                "SELECT SUM(i.disc_amt) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $paid AND i.status<>9"
            ),
            sum("subtotal"),
            sum("disc_amt"),
            sum("service_amt"),
            sum("tax_amt"),
            sum("delivery_fee"),
            sum("rounding"),
            sum("total"),
            sum("cost"),
            db.scalarLong("SELECT COUNT(*) FROM orders o WHERE $isVoid"),
            db.scalarLong("SELECT SUM(CASE WHEN o.refund_amt>0 THEN o.refund_amt ELSE o.total END) FROM orders o WHERE $isVoid"),
            rows(
                "SELECT i.name || ' — ' || i.void_reason, SUM(i.qty), SUM((i.price+i.mod_total)*i.qty) " +
                        "FROM order_item i JOIN orders o ON o.id=i.order_id " +
                        "WHERE i.status=9 AND i.created_at BETWEEN $from AND $to GROUP BY 1 ORDER BY 3 DESC"
            ),
            db.scalarLong("SELECT SUM(amount) FROM expense WHERE at BETWEEN $from AND $to"),
            rows(
                "SELECT p.method_name, COUNT(*), SUM(p.amount) FROM payment p " +
                        "JOIN orders o ON o.id=p.order_id WHERE $paid GROUP BY 1 ORDER BY 3 DESC"
            ),
            rows(
                "SELECT i.name, SUM(i.qty), SUM((i.price+i.mod_total)*i.qty - i.disc_amt), SUM(i.cost*i.qty) " +
                        "FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $paid AND i.status<>9 GROUP BY i.name ORDER BY 3 DESC"
            ),
            rows(
                "SELECT CASE WHEN i.category='' THEN 'Tanpa kategori' ELSE i.category END, SUM(i.qty), " +
                        "SUM((i.price+i.mod_total)*i.qty - i.disc_amt) FROM order_item i " +
                        "JOIN orders o ON o.id=i.order_id WHERE $paid AND i.status<>9 GROUP BY 1 ORDER BY 3 DESC"
            ),
            rows("SELECT o.type, COUNT(*), SUM(o.total) FROM orders o WHERE $paid GROUP BY 1 ORDER BY 3 DESC")
                .map { r -> r.copy(label = runCatching { OrderType.valueOf(r.label).label }.getOrDefault(r.label)) },
            rows("SELECT CASE WHEN o.cashier='' THEN '-' ELSE o.cashier END, COUNT(*), SUM(o.total) FROM orders o WHERE $paid GROUP BY 1 ORDER BY 3 DESC"),
            rows(
                "SELECT strftime('%H', o.paid_at/1000, 'unixepoch', 'localtime') || ':00', COUNT(*), SUM(o.total) " +
                        "FROM orders o WHERE $paid GROUP BY 1 ORDER BY 1"
            ),
            rows(
                "SELECT strftime('%Y-%m-%d', o.paid_at/1000, 'unixepoch', 'localtime'), COUNT(*), SUM(o.total) " +
                        "FROM orders o WHERE $paid GROUP BY 1 ORDER BY 1"
            ),
            rows(
                "SELECT CASE WHEN category='' THEN 'Lain-lain' ELSE category END, COUNT(*), SUM(amount) " +
                        "FROM expense WHERE at BETWEEN $from AND $to GROUP BY 1 ORDER BY 3 DESC"
            ),
            workTimes(from, to).sumOf { it.pay() },
        )
    }

    /**
     * Both deletes share a transaction, so the group and its tables are removed together.
     */
    fun deleteTableGroup(id: Long) = db.transaction {
        db.delete("dining_table", "group_id=?", arrayOf(id.toString()))
        delete("table_group", id)
    }

    /**
     * Items are detached by setting category_id to null instead of being deleted.
     */
    fun deleteCategory(id: Long) = db.transaction {
        db.update("item", cv("category_id" to null), "category_id=?", arrayOf(id.toString()))
        delete("category", id)
    }

    /**
     * Recipe lines go first. Order lines keep their copied name and price.
     */
    fun deleteItem(id: Long) = db.transaction {
        db.delete("recipe", "item_id=?", arrayOf(id.toString()))
        delete("item", id)
    }

    /**
     * The group's modifiers are deleted before the group itself.
     */
    fun deleteModifierGroup(id: Long) = db.transaction {
        db.delete("modifier", "group_id=?", arrayOf(id.toString()))
        delete("modifier_group", id)
    }

    /**
     * Recipe lines are removed with the modifier. Order lines keep their mods JSON.
     */
    fun deleteModifier(id: Long) = db.transaction {
        db.delete("recipe", "modifier_id=?", arrayOf(id.toString()))
        delete("modifier", id)
    }

    /**
     * Customers lose the member type by setting member_type_id to null and stay on file.
     */
    fun deleteMemberType(id: Long) = db.transaction {
        db.update("customer", cv("member_type_id" to null), "member_type_id=?", arrayOf(id.toString()))
        delete("member_type", id)
    }

    // ---- member deposit ----
    fun topUpDeposit(customerId: Long, amount: Long, methodName: String, cash: Boolean, staff: String) = db.transaction {
        // Logged as "DEPOSIT" with the method name in ref.
        memberChange(customerId, "DEPOSIT", amount, "Top up · $methodName", staff)
        // A cash top-up also counts as IN for the open shift. With no open shift, only the deposit
        // changes.
        if (cash) currentShift()?.let { addCashMoveRaw(it.id, "IN", amount, "Top up deposit member", staff) }
    }

    /**
     * A signed delta, so a negative value removes points.
     */
    fun adjustPoints(customerId: Long, delta: Long, note: String, staff: String) = db.transaction {
        memberChange(customerId, "POIN", delta, note, staff)
    }

    // ---- order items ----
    fun addItem(orderId: Long, item: Item, mods: List<ChosenMod>, qty: Int, note: String, priceOverride: Long?, staff: String) = db.transaction {
        // An unknown order leaves without writing anything.
        val order = order(orderId) ?: return@transaction
        // priceOverride wins over item.priceFor(order.type), so the price can differ by order
        // type.
        val base = priceOverride ?: item.priceFor(order.type)
        // The modifier prices add to each unit. For example, base 25000 with mods 3000 + 2000
        // gives a unit of 30000.
        val modTotal = mods.sumOf { it.price }
        // The category name is copied into the line, and "" is used when there is none, so later
        // renames do not change past lines.
        val catName = item.categoryId?.let { cat ->
            Cur(db.query("SELECT name FROM category WHERE id=?", *arrayOf(cat))).let { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }.firstOrNull()
            }
        }.orEmpty()

        // pakai printer dari item, kalau kosong ikut printer kategori
        val printerId = item.printerId ?: item.categoryId?.let { cat ->
            Cur(db.query("SELECT printer_id FROM category WHERE id=?", *arrayOf(cat))).let { c ->
                buildList { while (c.moveToNext()) add(if (c.isNull(0)) null else c.getLong(0)) }.firstOrNull()
            }
        }

        // gabung kalau item+mod+harga+catatan sama
        val existing = orderItems(orderId).firstOrNull { it.status == ItemStatus.NEW && it.itemId == item.id && it.mods == mods && it.note == note && it.price == base }
        // A match adds to the line instead of creating a second row.
        if (existing != null) {
            // For example, an existing qty of 2 plus qty 3 gives 5.
            val newQty = existing.qty + qty
            // disc_amt is recomputed from the promotion on the new qty, replacing any discount set
            // earlier with setItemDiscount.
            db.update("order_item", cv("qty" to newQty, "disc_amt" to promoAmount(item.id, base + modTotal, newQty)), "id=?", arrayOf(existing.id.toString()))
        } else {
            // The name, price and cost are copied from the item, so later menu edits do not alter
            // this line.
            db.insert(
                "order_item", cv(
                    "order_id" to orderId, "item_id" to item.id, "name" to item.name, "category" to catName,
                    "price" to base, "cost" to item.cost, "qty" to qty, "mods" to modsJson(mods),
                    "mod_total" to modTotal, "note" to note, "discountable" to item.discountable,
                    "disc_amt" to promoAmount(item.id, base + modTotal, qty), "status" to ItemStatus.NEW, "printer_id" to printerId,
                    "staff" to staff, "created_at" to now()
                )
            )
        }
        // Stored totals are brought up to date after either path.
        recalc(orderId)
    }

    /**
     * An unknown line id leaves without writing anything.
     */
    fun setItemQty(orderItemId: Long, qty: Int) = db.transaction {
        val item = Cur(db.query("SELECT * FROM order_item WHERE id=?", orderItemId)).let { c ->
            buildList { while (c.moveToNext()) add(c.orderItem()) }
        }.firstOrNull() ?: return@transaction
        // A qty of 0 or less deletes the row whatever its status.
        if (qty <= 0) db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
        else db.update("order_item", cv("qty" to qty, "disc_amt" to promoAmount(item.itemId, item.price + item.modTotal, qty)), "id=?", arrayOf(orderItemId.toString()))
        // The order id is taken from the line as read before the change.
        recalc(item.orderId)
    }

    fun setItemDiscount(orderItemId: Long, kind: Int, value: Long) = db.transaction {
        val item = Cur(db.query("SELECT * FROM order_item WHERE id=?", orderItemId)).let { c ->
            buildList { while (c.moveToNext()) add(c.orderItem()) }
        }.firstOrNull() ?: return@transaction
        // The line value before discount, e.g. (9000 + 1000) × 4 gives 40000.
        val line = (item.price + item.modTotal) * item.qty
        // Kind 0 is a percentage clamped to 0..100, and any other kind is an amount clamped to
        // 0..line. For example, 15% of 40000 gives 6000, while a fixed 50000 becomes 40000.
        val amt = if (kind == 0) (line * value.coerceIn(0, 100) / 100.0).roundToLong() else value.coerceIn(0, line)
        // This replaces any promotion amount on the line.
        db.update("order_item", cv("disc_amt" to amt), "id=?", arrayOf(orderItemId.toString()))
        recalc(item.orderId)
    }

    fun removeItem(orderItemId: Long, reason: String, staff: String) = db.transaction {
        val item = Cur(db.query("SELECT * FROM order_item WHERE id=?", orderItemId)).let { c ->
            buildList { while (c.moveToNext()) add(c.orderItem()) }
        }.firstOrNull() ?: return@transaction
        // NEW lines are deleted outright. Any other line stays as VOID, with void_reason set to
        // "reason · staff", so reports can list it.
        if (item.status == ItemStatus.NEW) db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
        else db.update("order_item", cv("status" to ItemStatus.VOID, "void_reason" to "$reason · $staff"), "id=?", arrayOf(orderItemId.toString()))
        // Voided lines are excluded from the totals by recalc.
        recalc(item.orderId)
    }

    fun setOrderDiscount(orderId: Long, name: String, kind: Int, value: Long) = db.transaction {
        // Only the rule is stored here, and recalc derives disc_amt from it.
        db.update(
            "orders", cv("disc_name" to name, "disc_kind" to kind, "disc_value" to value),
            "id=?", arrayOf(orderId.toString())
        )
        // The order totals are recalculated right after the update.
        recalc(orderId)
    }


    // ── Orders, payments & shifts ──────────────────────────────────────────

    fun setCustomer(orderId: Long, c: Customer?) = db.transaction {
        // An unknown order does nothing.
        val order = order(orderId)
        if (order != null) {
            // A null c clears the customer columns. The address is replaced only on DELIVERY
            // orders.
            db.update("orders", cv(
                "customer_id" to c?.id,
                "customer_name" to (c?.name ?: ""),
                "customer_phone" to (c?.phone ?: ""),
                "address" to if (order.type == OrderType.DELIVERY) (c?.address ?: "") else order.address,
            ), "id=?", arrayOf(orderId.toString()))
            // A null c or a customer without a type gives null here.
            val type = memberType(c?.memberTypeId)
            // Apply the member discount only when the order has no discount yet
            if (type != null && type.discountPct > 0 && order.discValue == 0L) {
                // Kind 0 is used, so a type with discountPct 10 sets a 10% order discount named
                // "Member " plus the type name.
                setOrderDiscount(orderId, "Member " + type.name, 0, type.discountPct.toLong())
            }
            // Totals are recalculated whether or not a discount was applied.
            recalc(orderId)
        }
    }

    /** A null argument leaves that column unchanged; the totals are recalculated. */
    fun updateOrderInfo(orderId: Long, guests: Int? = null, note: String? = null, tabName: String? = null,
                        address: String? = null, phone: String? = null, customerName: String? = null,
                        deliveryFee: Long? = null) = db.transaction(
        UpdateOrderInfoTx(guests, note, tabName, address, phone, customerName, deliveryFee, this, orderId))

    /**
     * An unknown source order does nothing.
     */
    fun mergeOrders(fromId: Long, intoId: Long) = db.transaction {
        val from = order(fromId)
        if (from != null) {
            // Every line of the source moves, voided ones included.
            db.update("order_item", cv("order_id" to intoId), "order_id=?", arrayOf(fromId.toString()))
            val into = order(intoId)
            if (into != null) {
                // The guest counts are added together.
                db.update("orders", cv("guests" to into.guests + from.guests), "id=?", arrayOf(intoId.toString()))
                // The source becomes VOID with a reason starting "Digabung", which report()
                // excludes from void counts.
                db.update("orders", cv("status" to "VOID", "void_reason" to "Digabung ke " + into.number),
                    "id=?", arrayOf(fromId.toString()))
                // Only the target is recalculated, so the source keeps its last stored totals.
                recalc(intoId)
            }
        }
    }

    /**
     * moves maps an order_item id to the quantity to move. Returns the new order's id.
     */
    fun splitOrder(orderId: Long, moves: Map<Long, Int>, staff: String): Long = db.transaction {
        // Throws NullPointerException when the order does not exist.
        val order = order(orderId)!!
        // The new order copies the type, table, tab name and rates, and starts with 1 guest. The
        // delivery fee, customer and order discount are not copied.
        val newId = db.insert("orders", cv(
            "number" to nextNumber(), "type" to order.type.name, "table_id" to order.tableId,
            "table_name" to order.tableName, "guests" to 1, "tab_name" to order.tabName, "status" to "OPEN",
            "waiter" to staff, "created_at" to now(), "service_rate" to order.serviceRate,
            "tax_rate" to order.taxRate, "tax_included" to order.taxIncluded,
            "note" to "Split dari " + order.number,
        ))
        for ((itemId, qty) in moves) {
            val cur = Cur(db.query("SELECT * FROM order_item WHERE id=?", itemId))
            val found = ArrayList<OrderItem>(cur.count)
            while (cur.moveToNext()) found.add(cur.orderItem())
            val item = found.firstOrNull()
            // Unknown line ids and non-positive quantities are skipped.
            if (item == null || qty <= 0) continue
            // Moving the whole quantity or more moves the row itself, with its discount.
            if (qty >= item.qty) {
                db.update("order_item", cv("order_id" to newId), "id=?", arrayOf(itemId.toString()))
                continue
            }
            // Move a part of the line: the item discount is shared out per unit
            val unitDisc = item.discAmt / item.qty
            // Moving 1 of those 3 units takes 333, and 667 stays on the original line.
            val movedDisc = unitDisc * qty
            // The original line keeps the remaining qty and discount.
            db.update("order_item", cv("qty" to item.qty - qty, "disc_amt" to item.discAmt - movedDisc),
                "id=?", arrayOf(itemId.toString()))
            // The copied line keeps the status and created_at, so kitchen state and line history
            // carry over.
            db.insert("order_item", cv(
                "order_id" to newId, "item_id" to item.itemId, "name" to item.name, "category" to item.category,
                "price" to item.price, "cost" to item.cost, "qty" to qty, "mods" to modsJson(item.mods),
                "mod_total" to item.modTotal, "note" to item.note, "disc_amt" to movedDisc,
                "discountable" to item.discountable, "status" to item.status, "printer_id" to item.printerId,
                "staff" to item.staff, "created_at" to item.createdAt,
            ))
        }
        // Both orders are recalculated after all moves.
        recalc(orderId)
        recalc(newId)
        // This is the value of the transaction block.
        newId
    }

    fun sendToKitchen(orderId: Long): List<OrderItem> = db.transaction {
        // The lines are read before the update, so the returned objects still carry the old
        // status.
        val pending = orderItems(orderId).filter { it.status == ItemStatus.NEW }
        if (pending.isNotEmpty()) {
            // Only lines still stored at status "0" are marked SENT.
            db.update("order_item", cv("status" to ItemStatus.SENT), "order_id=? AND status=?", arrayOf(orderId.toString(), "0"))
        }
        // An empty list means nothing was sent.
        pending
    }

    fun pay(orderId: Long, tenders: List<Tender>, cashier: String): Order = db.transaction {
        // Recalculated first so the stored total matches the current lines.
        recalc(orderId)
        // Throws NullPointerException for an unknown order.
        val order = order(orderId)!!
        // With no open shift, the payments and the order get a null shift_id, and shiftSummary
        // never counts them.
        val shift = currentShift()
        val at = now()
        // paid is the sum of the amounts applied to the bill.
        val paid = tenders.sumOf { it.amount }
        val tendered = tenders.sumOf { it.tendered }
        // For example, amount 87000 with 100000 tendered gives change of 13000. It is floored at
        // 0.
        val change = (tendered - paid).coerceAtLeast(0L)
        // One payment row per tender, each with its own change amount.
        for (t in tenders) {
            db.insert("payment", cv(
                "order_id" to orderId, "method_id" to t.method.id, "method_name" to t.method.name,
                "method_type" to t.method.type, "amount" to t.amount, "tendered" to t.tendered,
                "change_amt" to (t.tendered - t.amount).coerceAtLeast(0L), "at" to at,
                "cashier" to cashier, "shift_id" to shift?.id,
            ))
            // Member balances move only for orders that have a customer.
            if (order.customerId != null) {
                val type = memberType(customer(order.customerId)?.memberTypeId)
                // Other method types leave the member balances unchanged.
                when (t.method.type) {
                    PayType.DEPOSIT -> memberChange(order.customerId, "DEPOSIT", -t.amount, "Bayar " + order.number, cashier)
                    PayType.POINTS -> {
                        // Points needed for the amount, rounded up
                        val pointValue = (type?.pointValue ?: 100L).coerceAtLeast(1L)
                        // Ceiling division: 2550 paid with pointValue 100 takes (2550 + 99) / 100
                        // = 26 points.
                        memberChange(order.customerId, "POIN", -((t.amount + pointValue - 1L) / pointValue),
                            "Tukar poin " + order.number, cashier)
                    }
                }
            }
        }
        // Lines still at status "0" are marked SENT, so a paid order keeps no unsent lines.
        db.update("order_item", cv("status" to ItemStatus.SENT), "order_id=? AND status=?", arrayOf(orderId.toString(), "0"))
        val customerId = order.customerId
        // Points earned are 0 for orders without a customer.
        val earned = if (customerId != null) {
            val type = memberType(customer(customerId)?.memberTypeId)
            val points = if (type != null && type.earnPer > 0L) {
                // Amounts paid with points earn no new points
                val pointsUsed = tenders.filter { it.method.type == PayType.POINTS }.sumOf { it.amount }
                // For example, paid 250000 with 50000 by points and earnPer 10000 gives 20 points.
                // The remainder is dropped.
                val p = (paid - pointsUsed) / type.earnPer
                if (p > 0L) memberChange(customerId, "POIN", p, "Belanja " + order.number, cashier)
                p
            } else 0L
            // total_spent grows by the full paid amount, including the part paid with points.
            db.exec("UPDATE customer SET total_spent = total_spent + ?, visits = visits + 1 WHERE id=?",
                arrayOf(paid, customerId))
            points
        } else 0L
        // Stock is deducted once per payment, with the order number as ref.
        deductStock(orderId, order.number, -1.0, cashier)
        // The payment time, the sums and points_earned are stored. voidOrder reads points_earned
        // back to reverse them.
        db.update("orders", cv(
            "status" to "PAID", "paid_at" to at, "paid" to paid, "change_amt" to change,
            "cashier" to cashier, "shift_id" to shift?.id, "points_earned" to earned,
        ), "id=?", arrayOf(orderId.toString()))
        // The local val order shadows the method, so the call is qualified with this@Repo. It
        // re-reads the row as stored.
        this@Repo.order(orderId)!!
    }

    fun voidOrder(orderId: Long, reason: String, staff: String) = db.transaction {
        val order = order(orderId)
        if (order != null) {
            // Only PAID orders are reversed. Others just change status.
            if (order.status == "PAID") {
                val payments = payments(orderId)
                // Ingredients are put back with kind "REFUND".
                deductStock(orderId, order.number, 1.0, staff)
                val customerId = order.customerId
                if (customerId != null) {
                    for (p in payments) {
                        when (p.methodType) {
                            // The deposit is refunded in full.
                            PayType.DEPOSIT -> memberChange(customerId, "DEPOSIT", p.amount, "Refund " + order.number, staff)
                            PayType.POINTS -> {
                                val type = memberType(customer(customerId)?.memberTypeId)
                                val pointValue = (type?.pointValue ?: 100L).coerceAtLeast(1L)
                                // Uses the customer's current member type, with the same ceiling
                                // division as pay.
                                memberChange(customerId, "POIN", (p.amount + pointValue - 1L) / pointValue,
                                    "Refund " + order.number, staff)
                            }
                        }
                    }
                    // Points earned on this order are taken back.
                    if (order.pointsEarned > 0L) {
                        memberChange(customerId, "POIN", -order.pointsEarned, "Batal poin " + order.number, staff)
                    }
                    // MAX(0, ...) keeps total_spent and visits from going below zero.
                    db.exec("UPDATE customer SET total_spent = MAX(0, total_spent - ?), visits = MAX(0, visits - 1) WHERE id=?",
                        arrayOf(order.paid, customerId))
                }
                // Cash paid is taken back out of the drawer
                val cashRefund = payments.filter { it.methodType == PayType.CASH }.sumOf { it.amount }
                // The cash refund goes into the drawer log only when a shift is open.
                if (cashRefund > 0L) {
                    val shift = currentShift()
                    if (shift != null) addCashMoveRaw(shift.id, "OUT", cashRefund, "Refund " + order.number, staff)
                }
                // refund_amt records the order total, which report() uses for the voided amount.
                db.update("orders", cv("status" to "VOID", "refund_amt" to order.total, "void_reason" to reason,
                    "voided_by" to staff), "id=?", arrayOf(orderId.toString()))
            } else {
                // Unpaid orders keep their lines and totals.
                db.update("orders", cv("status" to "VOID", "void_reason" to reason, "voided_by" to staff),
                    "id=?", arrayOf(orderId.toString()))
            }
        }
    }

    fun closeShift(counted: Long, note: String, staff: String): ShiftSummary? = db.transaction {
        // Returns null when no shift is open.
        val current = currentShift() ?: return@transaction null
        // Computed before closing, using the same queries as the returned summary.
        val summary = shiftSummary(current)
        // diff is counted − expected. For example, 1770000 − 1775000 gives -5000.
        db.update("shift", cv(
            "closed_at" to now(), "closed_by" to staff, "cash_sales" to summary.cashSales,
            "cash_in" to summary.cashIn, "cash_out" to summary.cashOut, "expected" to summary.expected,
            "counted" to counted, "diff" to counted - summary.expected, "note" to note,
        ), "id=?", arrayOf(current.id.toString()))
        // Re-read so the returned summary's shift carries closed_at and the stored figures.
        val cur = Cur(db.query("SELECT * FROM shift WHERE id=?", current.id))
        val rows = ArrayList<Shift>(cur.count)
        while (cur.moveToNext()) rows.add(cur.shift())
        shiftSummary(rows.firstOrNull()!!)
    }

    fun addExpense(category: String, name: String, amount: Long, note: String, fromDrawer: Boolean,
                   staff: String) = db.transaction(AddExpenseTx(fromDrawer, this, category, name, amount, staff, note))

    /**
     * Recipe lines that use the ingredient go first.
     */
    fun deleteIngredient(id: Long): Int = db.transaction {
        db.delete("recipe", "ingredient_id=?", arrayOf(id.toString()))
        delete("ingredient", id)
    }

    fun recordPurchase(vendor: Vendor?, lines: List<PurchaseLine>, note: String, staff: String, retur: Boolean) =
        db.transaction(RecordPurchaseTx(lines, retur, this, vendor, note, staff))


    // ===================================================================
    // STOK
    // ===================================================================

    /** Penyesuaian stok dalam satu transaksi. */
    fun adjustStock(ingredientId: Long, delta: Double, kind: String, note: String, staff: String) =
        db.transaction { moveStock(ingredientId, kind, delta, 0.0, "", note, staff) }

    /** Stok opname: set qty aktual per bahan. [counts] = ingredientId -> qty aktual. */
    fun stockOpname(counts: Map<Long, Double>, staff: String) = db.transaction(StockOpnameTx(counts, this, staff))
    
    // ===================================================================
    // Tiket Dapur
    // ===================================================================
    data class KitchenTicket(val order: Order, val items: List<OrderItem>)

    /**
     * A single ingredient line for recordPurchase, with its quantity and unit cost.
     */
    data class PurchaseLine(val ingredient: Ingredient, val qty: Double, val unitCost: Double)
    /**
     * Built by report(). gross and itemDisc come from order lines, and subtotal through total are
     * sums of the stored order totals.
     */
    data class Report(
        val from: Long,
        val to: Long,
        val orders: Long,
        val guests: Long,
        val gross: Long,
        val itemDisc: Long,
        val subtotal: Long,
        val discount: Long,
        val service: Long,
        val tax: Long,
        val delivery: Long,
        val rounding: Long,
        val total: Long,
        /** Harga pokok penjualan (HPP). */
        val cost: Long,
        val voidCount: Long,
        val voidAmount: Long,
        val voidItems: List<Row>,
        val expenses: Long,
        val byPayment: List<Row>,
        val byItem: List<Row>,
        val byCategory: List<Row>,
        val byType: List<Row>,
        val byStaff: List<Row>,
        val byHour: List<Row>,
        val byDay: List<Row>,
        val byExpense: List<Row>,
        val labor: Long,
    ) {
        /** Laba kotor = subtotal - diskon - HPP. */
        val grossProfit get() = subtotal - discount - cost
        /** Laba bersih = laba kotor - pengeluaran - biaya tenaga kerja. */
        val netProfit get() = grossProfit - expenses - labor
        // Integer division, giving 0 when there are no orders. For example, 1000000 over 3 orders
        // gives 333333.
        val avgPerOrder get() = if (orders > 0) total / orders else 0L
    }



    /**
     * amount is applied to the bill and tendered is what was handed over. The difference, floored
     * at 0, is the change.
     */
    data class Tender(val method: PaymentMethod, val amount: Long, val tendered: Long)

    /**
     * expected follows the formula in shiftSummary. orders and total cover only PAID orders of
     * this shift.
     */
    data class ShiftSummary(
        val shift: Shift,
        val cashSales: Long,
        val cashIn: Long,
        val cashOut: Long,
        val expected: Long,
        val byMethod: List<Pair<String, Long>>,
        val orders: Long,
        val total: Long,
    )

    /**
     * qty is a Double because it holds SQL SUM and COUNT values. extra is 0 when the query has
     * only three columns.
     */
    data class Row(val label: String, val qty: Double, val amount: Long, val extra: Long = 0)
}

// The cursor and scalar helpers of Sql.kt in the function form that the reads above call.
private fun long_(c: Cur, col: String) = c.long_(col)
private fun int_(c: Cur, col: String) = c.int_(col)
private fun str(c: Cur, col: String) = c.str(col)
private fun dbl(c: Cur, col: String) = c.dbl(col)
private fun bool(c: Cur, col: String) = c.bool(col)
private fun longOrNull(c: Cur, col: String) = c.longOrNull(col)
/**
 * The vararg is forwarded with the spread operator, so each argument binds separately instead of
 * as a single array.
 */
private fun scalarLong(db: SqlDb, sql: String, vararg args: Any?) = db.scalarLong(sql, *args)
private fun scalarDouble(db: SqlDb, sql: String, vararg args: Any?) = db.scalarDouble(sql, *args)

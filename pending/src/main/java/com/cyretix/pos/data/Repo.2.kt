package com.cyretix.pos.data

import java.util.Calendar
import kotlin.math.roundToLong

/** Central data access for the POS */
class Repo {
    private val db = SqlDb()

    // ---------- Items ----------
    private fun item(c: Cur) = Item(
        c.long("id"), c.longOrNull("category_id"), c.str("name"), c.long("price"), c.long("price_takeaway"), c.long("price_delivery"), c.long("cost"),
        c.str("barcode"), c.bool("active"), c.int("sort"), ids(c.str("modifier_groups")), c.bool("ask_price"),
        c.bool("discountable"), c.longOrNull("printer_id"), c.bool("sold_out")
    )

    fun items(categoryId: Long? = null, activeOnly: Boolean = false, query: String = ""): List<Item> {
        val w = mutableListOf<String>()
        val a = mutableListOf<Any?>()
        if (categoryId != null) { w += "category_id=?"; a += categoryId }
        if (activeOnly) w += "active=1"
        // The query matches a name substring or an exact barcode.
        if (query.isNotBlank()) { w += "(name LIKE ? OR barcode=?)"; a += "%$query%"; a += query }
        // With no filters, every item is returned.
        val where = if (w.isEmpty()) "" else "WHERE " + w.joinToString(" AND ")
        val cur = Cur(db.query("SELECT * FROM item $where ORDER BY sort, name", *a.toTypedArray()))
        val list = ArrayList<Item>(cur.count)
        while (cur.moveToNext()) list.add(item(cur))
        return list
    }

    fun item(id: Long): Item? {
        val cur = Cur(db.query("SELECT * FROM item WHERE id=?", id))
        val list = ArrayList<Item>(cur.count)
        while (cur.moveToNext()) list.add(item(cur))
        return list.firstOrNull()
    }

    /**
     * Modifier group ids are stored as one comma-separated string.
     */
    fun saveItem(i: Item): Long = upsert("item", i.id,
        "category_id" to i.categoryId, "name" to i.name, "price" to i.price, "price_takeaway" to i.priceTakeaway, "price_delivery" to i.priceDelivery,
        "cost" to i.cost, "barcode" to i.barcode, "active" to i.active, "sort" to i.sort,
        "modifier_groups" to i.modifierGroups.joinToString(","), "ask_price" to i.askPrice, "discountable" to i.discountable,
        "printer_id" to i.printerId, "sold_out" to i.soldOut)

    fun setSoldOut(id: Long, soldOut: Boolean) {
        db.update("item", cv("sold_out" to soldOut), "id=?", arrayOf(id.toString()))
    }

    // ---------- Modifiers ----------
    fun modifierGroups(): List<ModifierGroup> {
        val cur = Cur(db.query("SELECT * FROM modifier_group ORDER BY sort, id"))
        val list = ArrayList<ModifierGroup>(cur.count)
        while (cur.moveToNext()) {
            list.add(ModifierGroup(cur.long("id"), cur.str("name"), cur.int("min_sel"), cur.int("max_sel"), cur.int("sort")))
        }
        return list
    }

    fun saveModifierGroup(g: ModifierGroup): Long = upsert("modifier_group", g.id,
        "name" to g.name, "min_sel" to g.minSel, "max_sel" to g.maxSel, "sort" to g.sort)

    fun modifiers(groupId: Long): List<Modifier> {
        val cur = Cur(db.query("SELECT * FROM modifier WHERE group_id=? ORDER BY sort, id", groupId))
        val list = ArrayList<Modifier>(cur.count)
        while (cur.moveToNext()) {
            list.add(Modifier(cur.long("id"), cur.long("group_id"), cur.str("name"), cur.long("price"), cur.int("sort")))
        }
        return list
    }

    fun saveModifier(m: Modifier): Long = upsert("modifier", m.id,
        "group_id" to m.groupId, "name" to m.name, "price" to m.price, "sort" to m.sort)

    // ---------- Quick Notes ----------
    fun notes(kind: String): List<QuickNote> {
        val cur = Cur(db.query("SELECT * FROM quick_note WHERE kind=? ORDER BY id", kind))
        val list = ArrayList<QuickNote>(cur.count)
        while (cur.moveToNext()) list.add(QuickNote(cur.long("id"), cur.str("kind"), cur.str("text")))
        return list
    }

    fun saveNote(n: QuickNote): Long = upsert("quick_note", n.id, "kind" to n.kind, "text" to n.text)
    fun deleteNote(id: Long) = delete("quick_note", id)

    // ---------- Payment Methods ----------
    private fun method(c: Cur) = PaymentMethod(c.long("id"), c.str("name"), c.int("type"), c.bool("open_drawer"), c.bool("active"), c.int("sort"))

    fun paymentMethods(activeOnly: Boolean = false): List<PaymentMethod> {
        val cur = Cur(db.query("SELECT * FROM payment_method ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id"))
        val list = ArrayList<PaymentMethod>(cur.count)
        while (cur.moveToNext()) list.add(method(cur))
        return list
    }

    fun savePaymentMethod(m: PaymentMethod): Long = upsert("payment_method", m.id,
        "name" to m.name, "type" to m.type, "open_drawer" to m.openDrawer, "active" to m.active, "sort" to m.sort)

    fun deletePaymentMethod(id: Long) = delete("payment_method", id)

    // ---------- Discounts / promo ----------
    private fun discount(c: Cur) = Discount(
        c.long("id"), c.str("name"), c.int("kind"), c.long("value"), c.int("scope"), c.bool("auto"),
        c.str("days"), c.str("start_time"), c.str("end_time"), ids(c.str("item_ids")), c.bool("active")
    )

    fun discounts(): List<Discount> {
        val cur = Cur(db.query("SELECT * FROM discount ORDER BY id"))
        val list = ArrayList<Discount>(cur.count)
        while (cur.moveToNext()) list.add(discount(cur))
        return list
    }

    fun saveDiscount(d: Discount): Long = upsert("discount", d.id,
        "name" to d.name, "kind" to d.kind, "value" to d.value, "scope" to d.scope, "auto" to d.auto,
        "days" to d.days, "start_time" to d.startTime, "end_time" to d.endTime, "item_ids" to d.itemIds.joinToString(","),
        "active" to d.active)

    fun deleteDiscount(id: Long) = delete("discount", id)

    /** promotion (default ปิด) — current time พิจารณา auto + days + start/end; ถ้า >1 ตัว ใช้ value สูงสุด */
    var promoEnabled: Boolean = false

    /**
     * Every call re-reads the whole discount table, and the current time is taken when no time is
     * given.
     */
    fun activeItemPromo(itemId: Long, at: Long = now()): Discount? {
        // While promotions are off, this returns before any discount rows are read.
        if (!promoEnabled) return null
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        // Calendar.DAY_OF_WEEK: 1=Sun..7=Sat → 1=Mon..7=Sun
        val dow = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).toString()
        // Zero padding lets plain string comparison order the times, e.g. "09:05" < "10:00". The
        // start bound is inclusive and the end bound exclusive. A blank bound leaves that side
        // open.
        val hhmm = "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        // The days check is a substring test on the stored string, e.g. "3" is found in "1,3,5".
        // On equal values, maxByOrNull keeps the first match, which is the lowest id because
        // discounts() orders by id.
        return discounts().filter { d ->
            d.active && d.auto && d.scope == 1 && itemId in d.itemIds &&
                dow in d.days &&
                (d.startTime.isBlank() || hhmm >= d.startTime) &&
                (d.endTime.isBlank() || hhmm < d.endTime)
        }.maxByOrNull { it.value }
    }

    private fun promoAmount(itemId: Long?, unit: Long, qty: Int): Long {
        // Lines with no item id never get an item promotion.
        if (itemId == null) return 0L
        val d = activeItemPromo(itemId) ?: return 0
        val line = unit * qty
        // For kind 0, value is a percent of the line, e.g. unit 4500 × qty 2 = 9000 at 10 gives
        // 900. Any other kind takes value off each unit and is capped at the line, e.g. 3000 × 2 =
        // 6000 becomes 5000 when the line is 2500 × 2.
        return if (d.kind == 0) (line * d.value / 100.0).roundToLong() else (d.value * qty).coerceAtMost(line)
    }

    // ---------- Member types ----------
    fun memberTypes(): List<MemberType> {
        val cur = Cur(db.query("SELECT * FROM member_type ORDER BY id"))
        val list = ArrayList<MemberType>(cur.count)
        while (cur.moveToNext()) {
            list.add(MemberType(cur.long("id"), cur.str("name"), cur.int("discount_pct"), cur.long("earn_per"), cur.long("point_value")))
        }
        return list
    }

    /**
     * A null id gives null without a query. Otherwise all member types are loaded and scanned.
     */
    fun memberType(id: Long?): MemberType? = id?.let { mid -> memberTypes().firstOrNull { it.id == mid } }

    fun saveMemberType(m: MemberType): Long = upsert("member_type", m.id,
        "name" to m.name, "discount_pct" to m.discountPct, "earn_per" to m.earnPer, "point_value" to m.pointValue)

    // ---------- Customers / members ----------
    private fun customer(c: Cur) = Customer(c.long("id"), c.str("name"), c.str("phone"), c.str("address"), c.str("note"),
        c.longOrNull("member_type_id"), c.long("points"), c.long("deposit"), c.long("total_spent"), c.int("visits"))

    /**
     * A blank query becomes "%%" and lists customers, capped at 300 and sorted by name.
     */
    fun customers(query: String = "", membersOnly: Boolean = false): List<Customer> {
        val w = StringBuilder("WHERE (name LIKE ? OR phone LIKE ?)")
        if (membersOnly) w.append(" AND member_type_id IS NOT NULL")
        val cur = Cur(db.query("SELECT * FROM customer $w ORDER BY name LIMIT 300", "%$query%", "%$query%"))
        val list = ArrayList<Customer>(cur.count)
        while (cur.moveToNext()) list.add(customer(cur))
        return list
    }

    fun customer(id: Long?): Customer? {
        if (id == null) return null
        val cur = Cur(db.query("SELECT * FROM customer WHERE id=?", id))
        val list = ArrayList<Customer>(cur.count)
        while (cur.moveToNext()) list.add(customer(cur))
        return list.firstOrNull()
    }

    fun customerByPhone(phone: String): Customer? {
        // Only digits are compared, and fewer than 6 yields null. The LIKE search narrows the
        // rows, and the exact digit match rejects partial hits, e.g. 0812345 inside 0812345678.
        // Only the first 300 matches by name are checked.
        val p = phone.filter { it.isDigit() }.takeIf { it.length >= 6 } ?: return null
        return customers(p).firstOrNull { it.phone.filter { ch -> ch.isDigit() } == p }
    }

    /**
     * An update writes only the editable fields. Points, deposit, total spent, visits and
     * created_at are left untouched, so saving a form never overwrites balances changed through
     * memberChange.
     */
    fun saveCustomer(c: Customer): Long = if (c.id == 0L)
        db.insert("customer", cv(
            "name" to c.name, "phone" to c.phone, "address" to c.address, "note" to c.note,
            "member_type_id" to c.memberTypeId, "created_at" to now()))
    else upsert("customer", c.id, "name" to c.name, "phone" to c.phone, "address" to c.address, "note" to c.note, "member_type_id" to c.memberTypeId)

    fun deleteCustomer(id: Long) = delete("customer", id)

    fun memberLogs(customerId: Long): List<MemberLog> {
        // Newest entries come first, capped at 200.
        val cur = Cur(db.query("SELECT * FROM member_log WHERE customer_id=? ORDER BY at DESC LIMIT 200", customerId))
        val list = ArrayList<MemberLog>(cur.count)
        while (cur.moveToNext()) {
            list.add(MemberLog(cur.long("id"), cur.str("kind"), cur.long("amount"), cur.long("balance"), cur.str("ref"), cur.long("at"), cur.str("staff")))
        }
        return list
    }

    /** เพิ่ม/ลด point หรือ deposit — kind DEPOSIT ปรับ deposit, kind อื่นปรับ points */
    private fun memberChange(customerId: Long, kind: String, delta: Long, ref: String, staff: String) {
        val col = if (kind == "DEPOSIT") "deposit" else "points"
        // The delta is added inside SQL instead of read-modify-write, and a negative delta
        // subtracts. The column name comes only from the two literals above, never from kind.
        db.exec("UPDATE customer SET $col = $col + ? WHERE id=?", arrayOf(delta, customerId))
        // The balance is read after the update, so the log row records the value that results from
        // this change.
        val bal = db.scalarLong("SELECT $col FROM customer WHERE id=?", customerId)
        db.insert("member_log", cv(
            "customer_id" to customerId, "kind" to kind, "amount" to delta, "balance" to bal,
            "ref" to ref, "at" to now(), "staff" to staff))
    }

}

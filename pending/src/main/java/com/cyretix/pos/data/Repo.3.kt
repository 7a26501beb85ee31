package com.cyretix.pos.data

import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.CalcInput
import com.cyretix.pos.domain.CalcLine
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Repo(private val db: SqlDb) {

    companion object {
        /** Start of the local day containing [t] and the last millisecond [days] days later. */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            val cal = Calendar.getInstance()
            cal.timeInMillis = t
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val start = cal.timeInMillis
            // Adding calendar days rather than a fixed number of milliseconds keeps the range on
            // local midnights even when a day is 23 or 25 hours long. For example, days = 1 spans
            // 00:00:00.000 to 23:59:59.999 of the same day.
            cal.add(Calendar.DAY_OF_MONTH, days)
            // Subtracting one millisecond makes the end inclusive, so it fits BETWEEN queries
            // without reaching the next day's midnight.
            return start to cal.timeInMillis - 1
        }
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
     * A blank string and malformed JSON both give an empty list, so a bad mods column never stops
     * an order from loading.
     */
    private fun parseMods(s: String): List<ChosenMod> =
        if (s.isBlank()) emptyList() else runCatching {
            val a = JSONArray(s)
            (0 until a.length()).map {
                // The keys "id", "n" and "p" must stay in step with modsJson.
                val o = a.getJSONObject(it); ChosenMod(o.optLong("id"), o.optString("n"), o.optLong("p"))
            }
        }.getOrDefault(emptyList())

    private fun modsJson(m: List<ChosenMod>): String {
        val a = JSONArray()
        // Short keys are used here, and parseMods reads back exactly these names.
        m.forEach { a.put(JSONObject().put("id", it.id).put("n", it.name).put("p", it.price)) }
        return a.toString()
    }

    private fun Cur.orderItem() = OrderItem(
        id = long("id"), orderId = long("order_id"), itemId = longOrNull("item_id"),
        itemName = str("name"), category = str("category"),
        price = long("price"), cost = long("cost"), qty = int("qty"),
        mods = parseMods(str("mods")), modsTotal = long("mod_total"),
        note = str("note"), discAmt = long("disc_amt"), discountable = bool("discountable"),
        status = int("status"), voidReason = str("void_reason"),
        printerId = longOrNull("printer_id"), staff = str("staff"), createdAt = long("created_at")
    )

    // ------------------------------------------------------------------
    // Reads
    // ------------------------------------------------------------------

    fun order(id: Long): Order? {
        val cur = Cur(db.query("SELECT * FROM orders WHERE id=?", arrayOf(id)))
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        // Returns null when no row has this id.
        return list.firstOrNull()
    }

    fun orderItems(orderId: Long): List<OrderItem> {
        val cur = Cur(db.query("SELECT * FROM order_item WHERE order_id=? ORDER BY id", arrayOf(orderId)))
        val list = ArrayList<OrderItem>(cur.count)
        while (cur.moveToNext()) list.add(cur.orderItem())
        return list
    }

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
        val cur = if (type == null)
            Cur(db.query("SELECT * FROM orders WHERE status='OPEN' ORDER BY created_at", emptyArray()))
        else Cur(
            db.query(
                "SELECT * FROM orders WHERE status='OPEN' AND type=? ORDER BY created_at",
                arrayOf(type.name)
            )
        )
        val list = ArrayList<Order>(cur.count)
        while (cur.moveToNext()) list.add(cur.order())
        return list
    }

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
        // The count runs from local midnight, so numbering restarts at 001 each day.
        val today = dayRange(now()).first
        val count = db.scalarLong(
            "SELECT COUNT(*) FROM orders WHERE created_at>=?", today
        ) + 1
        // With four orders already today, the fifth gets a number like "yyMMdd-005". padStart
        // never truncates, so the 1000th order gets four digits.
        return SimpleDateFormat("yyMMdd", Locale.US).format(Date()) + "-" +
            count.toString().padStart(3, '0')
    }

    fun createOrder(
        type: OrderType,
        table: DiningTable?,
        guests: Int,
        staff: String,
        tabName: String = "",
        customer: Customer? = null
    ): Long {
        val c = company()
        // When service is set to dine-in only, orders other than dine-in and tabs get no service rate
        val apply = !c.serviceDineInOnly ||
            type == OrderType.DINE_IN || type == OrderType.TAB
        val id = db.insert(
            "orders", cv(
                "number" to nextNumber(), "type" to type.name,
                "table_id" to table?.id, "table_name" to (table?.name ?: ""),
                "guests" to guests, "tab_name" to tabName,
                "status" to "OPEN", "waiter" to staff,
                "created_at" to now(),
                "service_rate" to if (apply) c.serviceRate else 0.0,
                "tax_rate" to c.taxRate, "tax_included" to c.taxIncluded,
                "delivery_fee" to if (type == OrderType.DELIVERY) c.deliveryFee else 0L
            )
        )
        // The customer is attached only after the insert, because it needs the new row id.
        if (customer != null) setCustomer(id, customer)
        return id
    }

    fun setItemNote(orderItemId: Long, note: String) {
        db.update("order_item", cv("note" to note), "id=?", arrayOf(orderItemId.toString()))
    }

    /** Deletes the order if it is still open and has no items. */
    fun discardIfEmpty(orderId: Long) {
        if (db.scalarLong("SELECT COUNT(*) FROM order_item WHERE order_id=?", orderId) == 0L) {
            // Checking status in the WHERE clause means a closed order is never deleted, even if
            // it has no items.
            db.delete("orders", "id=? AND status='OPEN'", arrayOf(orderId.toString()))
        }
    }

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
        // A missing order is ignored and nothing is written.
        val o = order(orderId) ?: return
        val c = company()
        // status 9 marks a voided line
        val lines = orderItems(orderId).filter { it.status != 9 }
        val r = Calc.compute(
            CalcInput(
                lines = lines.map { CalcLine(it.lineTotal, it.discountable) },
                discKind = o.discKind, discValue = o.discValue,
                serviceRate = o.serviceRate, taxRate = o.taxRate, taxIncluded = o.taxIncluded,
                deliveryFee = o.deliveryFee,
                roundingUnit = c.roundingUnit, roundingMode = c.roundingMode
            )
        )
        // cost is a unit cost, so it is multiplied by the quantity. Voided lines add nothing.
        val cost = lines.sumOf { it.cost * it.qty }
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
        // An empty query becomes "%%", which matches every non-null value, so all receipts in the
        // range are returned. Paid time is used when present, otherwise creation time. Only the
        // newest 500 are returned.
        val cur = Cur(
            db.query(
                "SELECT * FROM orders WHERE status<>'OPEN' " +
                    "AND COALESCE(paid_at, created_at) BETWEEN ? AND ? " +
                    "AND (number LIKE ? OR customer_name LIKE ? OR table_name LIKE ?) " +
                    "ORDER BY COALESCE(paid_at, created_at) DESC LIMIT 500",
                arrayOf(from, to, "%$query%", "%$query%", "%$query%")
            )
        )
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
                arrayOf(1)
            )
        )
        val items = ArrayList<OrderItem>(cur.count)
        while (cur.moveToNext()) items.add(cur.orderItem())
        // groupBy keeps the created_at order of items within each ticket. Items whose order row no
        // longer exists are dropped by mapNotNull.
        return items.groupBy { it.orderId }.mapNotNull { (oid, ls) ->
            order(oid)?.let { KitchenTicket(it, ls) }
        }.sortedBy { it.order.createdAt }
    }

    fun setItemDone(orderItemId: Long) {
        db.update("order_item", cv("status" to 2), "id=?", arrayOf(orderItemId.toString()))
    }

    fun setOrderItemsDone(orderId: Long) {
        // Only lines still waiting (status 1) move to done (status 2). Voided and already finished
        // lines keep their status.
        db.update(
            "order_item", cv("status" to 2),
            "order_id=? AND status=?", arrayOf(orderId.toString(), "1")
        )
    }

    // ------------------------------------------------------------------
    // Delivery dispatch
    // ------------------------------------------------------------------

    fun deliveries(includeDone: Boolean): List<Order> {
        val today = dayRange(now()).first
        // When includeDone is false, orders with delivery_status 3 or higher are hidden.
        val done = if (includeDone) "" else "AND delivery_status<3"
        // Open delivery orders show up whatever day they were created. Closed ones show only if
        // they were created today.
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

    fun setDelivery(orderId: Long, status: Int, driver: String?) {
        val v = cv("delivery_status" to status)
        // A null driver leaves the stored driver unchanged instead of clearing it.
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

    fun currentShift(): Shift? {
        val cur = Cur(
            db.query(
                "SELECT * FROM shift WHERE closed_at IS NULL ORDER BY id DESC LIMIT 1", emptyArray()
            )
        )
        val list = ArrayList<Shift>(cur.count)
        while (cur.moveToNext()) list.add(cur.shift())
        return list.firstOrNull()
    }

    fun shifts(limit: Int = 60): List<Shift> {
        // Newest shifts come first, up to limit rows.
        val cur = Cur(db.query("SELECT * FROM shift ORDER BY id DESC LIMIT $limit", emptyArray()))
        val list = ArrayList<Shift>(cur.count)
        while (cur.moveToNext()) list.add(cur.shift())
        return list
    }

}

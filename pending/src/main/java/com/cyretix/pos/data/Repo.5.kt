package com.cyretix.pos.data

import java.util.Calendar
import kotlin.math.roundToLong

class Repo(val db: SqlDb) {

    companion object {
        /**
         * Truncates t to local midnight and returns an inclusive range ending 1 ms before midnight
         * `days` later, which matches SQL BETWEEN. With days=1 that is 00:00:00.000 to
         * 23:59:59.999 of the same day; adding calendar days rather than fixed milliseconds keeps
         * daylight-saving days correct.
         */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            val c = Calendar.getInstance().apply {
                timeInMillis = t; set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val from = c.timeInMillis
            c.add(Calendar.DAY_OF_MONTH, days)
            return from to (c.timeInMillis - 1)
        }
    }

    // ---- reports ----
    fun report(from: Long, to: Long): Report {
        val paid = "o.status='PAID' AND o.paid_at BETWEEN $from AND $to"
        // Void orders are dated by created_at, not paid_at. Reasons starting with 'Digabung' are
        // left out. A NULL void_reason makes NOT LIKE yield NULL, so that order is left out as
        // well.
        val isVoid = "o.status='VOID' AND o.created_at BETWEEN $from AND $to AND o.void_reason NOT LIKE 'Digabung%'"

        // The fourth column is optional and reads as 0 when a query selects only three. A NULL
        // label becomes "-".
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

        // Gross item value before item discounts. Status 9 lines are voided items, so they are
        // excluded here and listed separately below.
        val header = db.scalarLong(
            "SELECT SUM((i.price+i.mod_total)*i.qty) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $paid AND i.status<>9"
        )
        fun sum(col: String) = db.scalarLong("SELECT SUM($col) FROM orders o WHERE $paid")

        // Argument order must match the Report constructor, because every value is passed by
        // position.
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

    fun deleteTableGroup(id: Long) = db.transaction {
            // Tables in the group are removed first, in the same transaction as the group.
            db.delete("dining_table", "group_id=?", arrayOf(id.toString()))
            delete("table_group", id)
        }

    fun deleteCategory(id: Long) = db.transaction {
        // Items are detached from the category rather than deleted.
        db.update("item", cv("category_id" to null), "category_id=?", arrayOf(id.toString()))
        delete("category", id)
    }

    fun deleteItem(id: Long) = db.transaction {
        db.delete("recipe", "item_id=?", arrayOf(id.toString()))
        delete("item", id)
    }

    fun deleteModifierGroup(id: Long) = db.transaction {
        db.delete("modifier", "group_id=?", arrayOf(id.toString()))
        delete("modifier_group", id)
    }

    fun deleteModifier(id: Long) = db.transaction {
        db.delete("recipe", "modifier_id=?", arrayOf(id.toString()))
        delete("modifier", id)
    }

    fun deleteMemberType(id: Long) = db.transaction {
        // Customers keep their records and simply lose the member type.
        db.update("customer", cv("member_type_id" to null), "member_type_id=?", arrayOf(id.toString()))
        delete("member_type", id)
    }

    // ---- member deposit ----
    fun topUpDeposit(customerId: Long, amount: Long, methodName: String, cash: Boolean, staff: String) = db.transaction {
        memberChange(customerId, "DEPOSIT", amount, "Top up · $methodName", staff)
        // Cash top-ups go into the open shift's cash movements. With no open shift, or a non-cash
        // payment, only the member balance changes.
        if (cash) currentShift()?.let { addCashMoveRaw(it.id, "IN", amount, "Top up deposit member", staff) }
    }

    fun adjustPoints(customerId: Long, delta: Long, note: String, staff: String) = db.transaction {
        memberChange(customerId, "POIN", delta, note, staff)
    }

    // ---- order items ----
    fun addItem(orderId: Long, item: Item, mods: List<ChosenMod>, qty: Int, note: String, priceOverride: Long?, staff: String) = db.transaction {
        val order = order(orderId) ?: return@transaction
        val base = priceOverride ?: item.priceFor(order.type)
        val modTotal = mods.sumOf { it.price }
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
        val existing = orderItems(orderId).firstOrNull { it.status == 0 && it.itemId == item.id && it.mods == mods && it.note == note && it.price == base }
        // Only lines still at status 0 are merged. The promo discount is recomputed for the
        // combined quantity and replaces whatever disc_amt the line had.
        if (existing != null) {
            val newQty = existing.qty + qty
            db.update("order_item", cv("qty" to newQty, "disc_amt" to promoAmount(item.id, base + modTotal, newQty)), "id=?", arrayOf(existing.id.toString()))
        } else {
            db.insert(
                "order_item", cv(
                    "order_id" to orderId, "item_id" to item.id, "name" to item.name, "category" to catName,
                    "price" to base, "cost" to item.cost, "qty" to qty, "mods" to modsJson(mods),
                    "mod_total" to modTotal, "note" to note, "discountable" to item.discountable,
                    "disc_amt" to promoAmount(item.id, base + modTotal, qty), "status" to 0, "printer_id" to printerId,
                    "staff" to staff, "created_at" to now()
                )
            )
        }
        // Order totals are recalculated inside the same transaction, so they never disagree with
        // the item rows.
        recalc(orderId)
    }

    fun setItemQty(orderItemId: Long, qty: Int) = db.transaction {
        val it = Cur(db.query("SELECT * FROM order_item WHERE id=?", *arrayOf(orderItemId))).let { c ->
            buildList { while (c.moveToNext()) add(orderItem(c)) }
        }.firstOrNull() ?: return@transaction
        // Zero or a negative quantity deletes the row whatever its status, so no void entry is
        // kept.
        if (qty <= 0) db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
        else db.update("order_item", cv("qty" to qty, "disc_amt" to promoAmount(it.itemId, it.price + it.modTotal, qty)), "id=?", arrayOf(orderItemId.toString()))
        recalc(it.orderId)
    }

    fun setItemDiscount(orderItemId: Long, kind: Int, value: Long) = db.transaction {
        val it = Cur(db.query("SELECT * FROM order_item WHERE id=?", *arrayOf(orderItemId))).let { c ->
            buildList { while (c.moveToNext()) add(orderItem(c)) }
        }.firstOrNull() ?: return@transaction
        val line = (it.price + it.modTotal) * it.qty
        // Kind 0 means a percent from 0 to 100; any other kind is a fixed amount capped at the
        // line total. For example, price 10000 plus modifiers 2000 at qty 3 gives a line of 36000,
        // and 15% of that is 5400. This overwrites any promo discount.
        val amt = if (kind == 0) (line * value.coerceIn(0, 100) / 100.0).roundToLong() else value.coerceIn(0, line)
        db.update("order_item", cv("disc_amt" to amt), "id=?", arrayOf(orderItemId.toString()))
        recalc(it.orderId)
    }

    fun removeItem(orderItemId: Long, reason: String, staff: String) = db.transaction {
        val it = Cur(db.query("SELECT * FROM order_item WHERE id=?", *arrayOf(orderItemId))).let { c ->
            buildList { while (c.moveToNext()) add(orderItem(c)) }
        }.firstOrNull() ?: return@transaction
        // A status 0 line is deleted outright. Any other line is kept as status 9 with "reason ·
        // staff" so it appears in the report's void list.
        if (it.status == 0) db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
        else db.update("order_item", cv("status" to 9, "void_reason" to "$reason · $staff"), "id=?", arrayOf(orderItemId.toString()))
        recalc(it.orderId)
    }

    fun setOrderDiscount(orderId: Long, name: String, kind: Int, value: Long) = db.transaction {
        db.update(
            "orders", cv("disc_name" to name, "disc_kind" to kind, "disc_value" to value),
            "id=?", arrayOf(orderId.toString())
        )
        recalc(orderId)
    }

}

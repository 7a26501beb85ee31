package com.cyretix.pos.data

/** Database-backed repository. Every mutation runs inside a transaction (atomic). */
class Repo(val db: SqlDb) {

    // ── Orders, payments & shifts ──────────────────────────────────────────

    fun setCustomer(orderId: Long, c: Customer?) = db.transaction {
        val order = order(orderId)
        if (order != null) {
            db.update("orders", cv(
                "customer_id" to c?.id,
                "customer_name" to (c?.name ?: ""),
                "customer_phone" to (c?.phone ?: ""),
                "address" to if (order.type == OrderType.DELIVERY) (c?.address ?: "") else order.address,
            ), "id=?", arrayOf(orderId.toString()))
            val type = memberType(c?.memberTypeId)
            // Apply the member discount only when the order has no discount yet
            if (type != null && type.discountPct > 0 && order.discValue == 0L) {
                setOrderDiscount(orderId, "Member " + type.name, 0, type.discountPct)
            }
            recalc(orderId)
        }
    }

    fun updateOrderInfo(orderId: Long, guests: Int?, note: String?, tabName: String?, address: String?,
                        phone: String?, name: String?, deliveryFee: Long?) = db.transaction {
        // A null argument leaves that column unchanged. Only the delivery fee affects totals, so
        // only it triggers recalc.
        val values = ArrayList<Pair<String, Any?>>()
        if (guests != null) values.add("guests" to guests)
        if (note != null) values.add("note" to note)
        if (tabName != null) values.add("tab_name" to tabName)
        if (address != null) values.add("address" to address)
        if (phone != null) values.add("customer_phone" to phone)
        if (name != null) values.add("customer_name" to name)
        if (deliveryFee != null) values.add("delivery_fee" to deliveryFee)
        if (values.isNotEmpty()) db.update("orders", cv(*values.toTypedArray()), "id=?", arrayOf(orderId.toString()))
        if (deliveryFee != null) recalc(orderId)
    }

    fun mergeOrders(fromId: Long, intoId: Long) = db.transaction {
        val from = order(fromId)
        if (from != null) {
            // Items are moved before the target is read. The source is then voided with a reason
            // that names the target number, and the guest counts are added together.
            db.update("order_item", cv("order_id" to intoId), "order_id=?", arrayOf(fromId.toString()))
            val into = order(intoId)
            if (into != null) {
                db.update("orders", cv("guests" to into.guests + from.guests), "id=?", arrayOf(intoId.toString()))
                db.update("orders", cv("status" to "VOID", "void_reason" to "Digabung ke " + into.number),
                    "id=?", arrayOf(fromId.toString()))
                recalc(intoId)
            }
        }
    }

    fun splitOrder(orderId: Long, moves: Map<Long, Int>, staff: String): Long = db.transaction {
        // Throws if the source order does not exist.
        val order = order(orderId)!!
        val newId = db.insert("orders", cv(
            "number" to nextNumber(), "type" to order.type.name, "table_id" to order.tableId,
            "table_name" to order.tableName, "guests" to 1, "tab_name" to order.tabName, "status" to "OPEN",
            "waiter" to staff, "created_at" to now(), "service_rate" to order.serviceRate,
            "tax_rate" to order.taxRate, "tax_included" to order.taxIncluded,
            "note" to "Split dari " + order.number,
        ))
        for ((itemId, qty) in moves) {
            val cur = Cur(db.query("SELECT * FROM order_item WHERE id=?", itemId))
            val found = ArrayList<OrderItem>(cur.getCount())
            while (cur.moveToNext()) found.add(orderItem(cur))
            val item = found.firstOrNull()
            if (item == null || qty <= 0) continue
            // A request for the whole quantity or more moves the existing row unchanged instead of
            // splitting it.
            if (qty >= item.qty) {
                db.update("order_item", cv("order_id" to newId), "id=?", arrayOf(itemId.toString()))
                continue
            }
            // Move a part of the line: the item discount is shared out per unit
            val unitDisc = item.discAmt / item.qty
            val movedDisc = unitDisc * qty
            db.update("order_item", cv("qty" to item.qty - qty, "disc_amt" to item.discAmt - movedDisc),
                "id=?", arrayOf(itemId.toString()))
            db.insert("order_item", cv(
                "order_id" to newId, "item_id" to item.itemId, "name" to item.name, "category" to item.category,
                "price" to item.price, "cost" to item.cost, "qty" to qty, "mods" to modsJson(item.mods),
                "mod_total" to item.modTotal, "note" to item.note, "disc_amt" to movedDisc,
                "discountable" to item.discountable, "status" to item.status, "printer_id" to item.printerId,
                "staff" to item.staff, "created_at" to item.createdAt,
            ))
        }
        recalc(orderId)
        recalc(newId)
        newId
    }

    fun sendToKitchen(orderId: Long): List<OrderItem> = db.transaction {
        // Returns the items that were pending before this update, so the caller gets exactly what
        // changed from 0 to 1.
        val pending = orderItems(orderId).filter { it.status == 0 }
        if (pending.isNotEmpty()) {
            db.update("order_item", cv("status" to 1), "order_id=? AND status=?", arrayOf(orderId.toString(), "0"))
        }
        pending
    }

    fun pay(orderId: Long, tenders: List<Tender>, cashier: String): Order = db.transaction {
        // Recalculate first so the totals read below are current.
        recalc(orderId)
        val order = order(orderId)!!
        val shift = currentShift()
        val at = now()
        val paid = tenders.sumOf { it.amount }
        val tendered = tenders.sumOf { it.tendered }
        // Change is never negative, both for the whole payment and for each tender row.
        val change = (tendered - paid).coerceAtLeast(0L)
        for (t in tenders) {
            db.insert("payment", cv(
                "order_id" to orderId, "method_id" to t.method.id, "method_name" to t.method.name,
                "method_type" to t.method.type, "amount" to t.amount, "tendered" to t.tendered,
                "change_amt" to (t.tendered - t.amount).coerceAtLeast(0L), "at" to at,
                "cashier" to cashier, "shift_id" to shift?.id,
            ))
            if (order.customerId != null) {
                val type = memberType(customer(order.customerId)?.memberTypeId)
                when (t.method.type) {
                    2 -> memberChange(order.customerId, "DEPOSIT", -t.amount, "Bayar " + order.number, cashier)
                    3 -> {
                        // Points needed for the amount, rounded up
                        val pointValue = (type?.pointValue ?: 100L).coerceAtLeast(1L)
                        // Rounds up. 250 paid with pointValue 100 costs 3 points. The floor of 1
                        // avoids dividing by zero, and 100 is used when the customer has no member
                        // type.
                        memberChange(order.customerId, "POIN", -((t.amount + pointValue - 1L) / pointValue),
                            "Tukar poin " + order.number, cashier)
                    }
                }
            }
        }
        // Any items not yet sent are marked as sent when the order is paid.
        db.update("order_item", cv("status" to 1), "order_id=? AND status=?", arrayOf(orderId.toString(), "0"))
        val customerId = order.customerId
        val earned = if (customerId != null) {
            val type = memberType(customer(customerId)?.memberTypeId)
            val points = if (type != null && type.earnPer > 0L) {
                // Amounts paid with points earn no new points
                val pointsUsed = tenders.filter { it.method.type == 3 }.sumOf { it.amount }
                // Integer division drops any fraction. paid 55000 with 5000 in points and earnPer
                // 10000 earns 5 points.
                val p = (paid - pointsUsed) / type.earnPer
                if (p > 0L) memberChange(customerId, "POIN", p, "Belanja " + order.number, cashier)
                p
            } else 0L
            db.exec("UPDATE customer SET total_spent = total_spent + ?, visits = visits + 1 WHERE id=?",
                arrayOf(paid, customerId))
            points
        } else 0L
        // Sign -1.0 takes stock out. voidOrder passes 1.0 to put it back.
        deductStock(orderId, order.number, -1.0, cashier)
        db.update("orders", cv(
            "status" to "PAID", "paid_at" to at, "paid" to paid, "change_amt" to change,
            "cashier" to cashier, "shift_id" to shift?.id, "points_earned" to earned,
        ), "id=?", arrayOf(orderId.toString()))
        // The qualifier makes this call the repository function rather than the local order value.
        // The order is read again so the returned copy includes the PAID fields.
        this@Repo.order(orderId)!!
    }

    fun voidOrder(orderId: Long, reason: String, staff: String) = db.transaction {
        val order = order(orderId)
        if (order != null) {
            if (order.status == "PAID") {
                val payments = payments(orderId)
                deductStock(orderId, order.number, 1.0, staff)
                val customerId = order.customerId
                if (customerId != null) {
                    for (p in payments) {
                        when (p.methodType) {
                            2 -> memberChange(customerId, "DEPOSIT", p.amount, "Refund " + order.number, staff)
                            3 -> {
                                val type = memberType(customer(customerId)?.memberTypeId)
                                val pointValue = (type?.pointValue ?: 100L).coerceAtLeast(1L)
                                // Uses the same round-up formula as pay, with the member type the
                                // customer has now.
                                memberChange(customerId, "POIN", (p.amount + pointValue - 1L) / pointValue,
                                    "Refund " + order.number, staff)
                            }
                        }
                    }
                    if (order.pointsEarned > 0L) {
                        memberChange(customerId, "POIN", -order.pointsEarned, "Batal poin " + order.number, staff)
                    }
                    // MAX(0, ...) keeps total_spent and visits from going below zero.
                    db.exec("UPDATE customer SET total_spent = MAX(0, total_spent - ?), visits = MAX(0, visits - 1) WHERE id=?",
                        arrayOf(order.paid, customerId))
                }
                // Cash paid is taken back out of the drawer
                val cashRefund = payments.filter { it.methodType == 0 }.sumOf { it.amount }
                if (cashRefund > 0L) {
                    val shift = currentShift()
                    // The drawer refund is recorded only while a shift is open.
                    if (shift != null) addCashMoveRaw(shift.id, "OUT", cashRefund, "Refund " + order.number, staff)
                }
                db.update("orders", cv("status" to "VOID", "refund_amt" to order.total, "void_reason" to reason,
                    "voided_by" to staff), "id=?", arrayOf(orderId.toString()))
            } else {
                db.update("orders", cv("status" to "VOID", "void_reason" to reason, "voided_by" to staff),
                    "id=?", arrayOf(orderId.toString()))
            }
        }
    }

    fun closeShift(counted: Long, note: String, staff: String): ShiftSummary? = db.transaction {
        // Returns null when no shift is open.
        val current = currentShift() ?: return@transaction null
        val summary = shiftSummary(current)
        db.update("shift", cv(
            "closed_at" to now(), "closed_by" to staff, "cash_sales" to summary.cashSales,
            "cash_in" to summary.cashIn, "cash_out" to summary.cashOut, "expected" to summary.expected,
            "counted" to counted, "diff" to counted - summary.expected, "note" to note,
        ), "id=?", arrayOf(current.id.toString()))
        // The shift is read again after the update so the summary reflects the stored closing
        // values. counted 480 against expected 500 stores a diff of -20.
        val cur = Cur(db.query("SELECT * FROM shift WHERE id=?", current.id))
        val rows = ArrayList<Shift>(cur.getCount())
        while (cur.moveToNext()) rows.add(shift(cur))
        shiftSummary(rows.firstOrNull()!!)
    }

    fun addExpense(category: String, name: String, amount: Long, note: String, fromDrawer: Boolean,
                   staff: String): Unit? = db.transaction {
        db.insert("expense", cv("category" to category, "name" to name, "amount" to amount, "note" to note,
            "from_drawer" to fromDrawer, "staff" to staff, "at" to now()))
        // Returns null when the expense is not paid from the drawer or no shift is open.
        if (fromDrawer) currentShift()?.let { addCashMoveRaw(it.id, "OUT", amount, name, staff) } else null
    }

    fun deleteIngredient(id: Long): Int = db.transaction {
        // Recipe rows go first so none refer to the deleted ingredient.
        db.delete("recipe", "ingredient_id=?", arrayOf(id.toString()))
        delete("ingredient", id)
    }

    fun recordPurchase(vendor: Vendor?, lines: List<PurchaseLine>, note: String, staff: String, retur: Boolean) = db.transaction {
        // A return takes the stock back out
        val sign = if (retur) -1.0 else 1.0
        val at = now()
        for (line in lines) {
            // The stock change and the stock_move row use the same signed delta.
            db.exec("UPDATE ingredient SET stock = stock + ? WHERE id=?", arrayOf(sign * line.qty, line.ingredientId))
            db.insert("stock_move", cv(
                "ingredient_id" to line.ingredientId, "delta" to sign * line.qty,
                "kind" to if (retur) "RETUR" else "BELI", "cost" to line.cost,
                "vendor_id" to vendor?.id, "vendor_name" to (vendor?.name ?: ""),
                "note" to note, "staff" to staff, "at" to at,
            ))
        }
    }

}

package com.cyretix.pos.data

import kotlin.math.roundToLong

class Repo {
    private val db: SqlDb

    fun openShift(openingCash: Long, staff: String): Long = db.insert("shift", cv(
        "opened_at" to now(), "opened_by" to staff, "opening_cash" to openingCash))

    fun addCashMoveRaw(shiftId: Long, kind: String, amount: Long, note: String, staff: String) {
        db.insert("cash_move", cv("shift_id" to shiftId, "kind" to kind, "amount" to amount,
            "note" to note, "at" to now(), "staff" to staff))
    }

    fun addCashMove(kind: String, amount: Long, note: String, staff: String): Boolean {
        // With no open shift, nothing is written and false is returned.
        val shift = currentShift() ?: return false
        addCashMoveRaw(shift.id, kind, amount, note, staff)
        return true
    }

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
        val cashSales = scalarLong(db,
            "SELECT SUM(p.amount) FROM payment p JOIN orders o ON o.id=p.order_id WHERE p.shift_id=? AND p.method_type=0", s.id)
        val cashIn = scalarLong(db, "SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='IN'", s.id)
        val cashOut = scalarLong(db, "SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='OUT'", s.id)
        // Methods are listed by total, largest first. A null method name becomes an empty string.
        val cur = Cur(db.query("SELECT method_name, SUM(amount) FROM payment WHERE shift_id=? GROUP BY method_name ORDER BY 2 DESC",
            arrayOf(s.id)))
        val byMethod = ArrayList<Pair<String, Long>>(cur.count)
        while (cur.moveToNext()) {
            byMethod.add((cur.getString(0) ?: "") to cur.getLong(1))
        }
        // Count and revenue cover only PAID orders of this shift.
        val orderCount = scalarLong(db, "SELECT COUNT(*) FROM orders WHERE shift_id=? AND status='PAID'", s.id)
        val revenue = scalarLong(db, "SELECT SUM(total) FROM orders WHERE shift_id=? AND status='PAID'", s.id)
        // Expected drawer cash counts only cash payments plus manual moves. For example, 100000
        // opening + 250000 sales + 20000 in - 50000 out = 320000.
        return ShiftSummary(s, cashSales, cashIn, cashOut, s.openingCash + cashSales + cashIn - cashOut, byMethod, orderCount, revenue)
    }

    // ================== Expense & Waktu Kerja ==================

    fun expenseCategories(): List<Pair<Long, String>> {
        val cur = Cur(db.query("SELECT id, name FROM expense_category ORDER BY name", emptyArray()))
        val list = ArrayList<Pair<Long, String>>(cur.count)
        while (cur.moveToNext()) {
            list.add(cur.getLong(0) to (cur.getString(1) ?: ""))
        }
        return list
    }
    fun saveExpenseCategory(id: Long, name: String) = upsert("expense_category", id, "name" to name)
    fun deleteExpenseCategory(id: Long) = delete("expense_category", id)

    fun expenses(from: Long, to: Long): List<Expense> {
        // BETWEEN includes both from and to.
        val cur = Cur(db.query("SELECT * FROM expense WHERE at BETWEEN ? AND ? ORDER BY at DESC", arrayOf(from, to)))
        val list = ArrayList<Expense>(cur.count)
        while (cur.moveToNext()) {
            list.add(Expense(long_(cur, "id"), str(cur, "category"), str(cur, "name"), long_(cur, "amount"),
                long_(cur, "at"), str(cur, "staff"), str(cur, "note"), bool(cur, "from_drawer")))
        }
        return list
    }
    fun deleteExpense(id: Long) = delete("expense", id)

    private fun work(c: Cur) = WorkTime(long_(c, "id"), long_(c, "user_id"), str(c, "user_name"),
        long_(c, "clock_in"), longOrNull(c, "clock_out"), long_(c, "hourly_pay"))
    fun openClock(userId: Long): WorkTime? {
        // Only the newest row with no clock_out is returned, even if several are open.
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
            db.insert("work_time", cv("user_id" to u.id, "user_name" to u.name, "clock_in" to now(), "hourly_pay" to u.hourlyPay))
            return true
        }
        // Only that newest open row is closed. Any older open rows stay open.
        db.update("work_time", cv("clock_out" to now()), "id=?", arrayOf(open.id.toString()))
        return false
    }
    fun workTimes(from: Long, to: Long): List<WorkTime> {
        val cur = Cur(db.query("SELECT * FROM work_time WHERE clock_in BETWEEN ? AND ? ORDER BY clock_in DESC", arrayOf(from, to)))
        val list = ArrayList<WorkTime>(cur.count)
        while (cur.moveToNext()) {
            list.add(work(cur))
        }
        return list
    }
    fun deleteWorkTime(id: Long) = delete("work_time", id)

    // ================== Reservasi ==================

    private fun reservation(c: Cur) = Reservation(long_(c, "id"), str(c, "name"), str(c, "phone"), int_(c, "guests"),
        longOrNull(c, "table_id"), str(c, "table_name"), long_(c, "at"), str(c, "note"), long_(c, "dp"), int_(c, "status"))
    fun reservations(from: Long, to: Long): List<Reservation> {
        val cur = Cur(db.query("SELECT * FROM reservation WHERE at BETWEEN ? AND ? ORDER BY at", arrayOf(from, to)))
        val list = ArrayList<Reservation>(cur.count)
        while (cur.moveToNext()) {
            list.add(reservation(cur))
        }
        return list
    }
    fun saveReservation(r: Reservation): Long = upsert("reservation", r.id,
        "name" to r.name, "phone" to r.phone, "guests" to r.guests, "table_id" to r.tableId,
        "table_name" to r.tableName, "at" to r.at, "note" to r.note, "dp" to r.dp, "status" to r.status)
    fun setReservationStatus(id: Long, status: Int) {
        db.update("reservation", cv("status" to status), "id=?", arrayOf(id.toString()))
    }
    fun deleteReservation(id: Long) = delete("reservation", id)

    // ================== Inventaris ==================

    private fun ingredient(c: Cur) = Ingredient(long_(c, "id"), str(c, "name"), str(c, "unit"),
        dbl(c, "stock"), dbl(c, "min_stock"), dbl(c, "cost_per_unit"), bool(c, "active"))
    fun ingredients(query: String = ""): List<Ingredient> {
        // An empty query matches every name. A % or _ inside the query acts as a LIKE wildcard.
        val cur = Cur(db.query("SELECT * FROM ingredient WHERE name LIKE ? ORDER BY name", arrayOf("%$query%")))
        val list = ArrayList<Ingredient>(cur.count)
        while (cur.moveToNext()) {
            list.add(ingredient(cur))
        }
        return list
    }
    fun lowStock(): List<Ingredient> {
        val cur = Cur(db.query("SELECT * FROM ingredient WHERE active=1 AND stock<=min_stock ORDER BY name", emptyArray()))
        val list = ArrayList<Ingredient>(cur.count)
        while (cur.moveToNext()) {
            list.add(ingredient(cur))
        }
        return list
    }
    /**
     * An id of 0 inserts with the given opening stock. Updates leave stock out, so editing an
     * ingredient never overwrites the level that moveStock keeps.
     */
    fun saveIngredient(i: Ingredient): Long =
        if (i.id == 0L) db.insert("ingredient", cv("name" to i.name, "unit" to i.unit, "stock" to i.stock,
            "min_stock" to i.minStock, "cost_per_unit" to i.costPerUnit, "active" to i.active))
        else upsert("ingredient", i.id, "name" to i.name, "unit" to i.unit, "min_stock" to i.minStock,
            "cost_per_unit" to i.costPerUnit, "active" to i.active)

    private fun recipeLine(c: Cur) = RecipeLine(long_(c, "id"), longOrNull(c, "item_id"), longOrNull(c, "modifier_id"),
        long_(c, "ingredient_id"), str(c, "iname"), str(c, "unit"), dbl(c, "qty"))
    /** Resep untuk item produk, atau untuk modifier (dipilih salah satu). */
    fun recipe(itemId: Long? = null, modifierId: Long? = null): List<RecipeLine> {
        // If both ids are given, itemId wins and modifierId is ignored.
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
    fun saveRecipeLine(itemId: Long?, modifierId: Long?, ingredientId: Long, qty: Double) {
        db.insert("recipe", cv("item_id" to itemId, "modifier_id" to modifierId, "ingredient_id" to ingredientId, "qty" to qty))
    }
    fun deleteRecipeLine(id: Long) = delete("recipe", id)

    /** Modal resep satu item menu (jumlah biaya bahan per porsi). */
    fun recipeCost(itemId: Long): Long =
        recipe(itemId).sumOf { it.qty * scalarDouble(db, "SELECT cost_per_unit FROM ingredient WHERE id=?", it.ingredientId) }.roundToLong()

    /** Catat gerakan stok + ubah stok bahan. qty positif = masuk, negatif = keluar. */
    fun moveStock(ingredientId: Long, kind: String, qty: Double, unitCost: Double, ref: String, note: String, staff: String) {
        // A zero quantity returns before anything is written, so neither the stock nor the
        // movement log changes.
        if (qty == 0.0) return
        // The stored stock is adjusted by the signed qty, so a negative qty lowers it. Callers
        // pass the sign themselves.
        db.exec("UPDATE ingredient SET stock = stock + ? WHERE id=?", arrayOf(qty, ingredientId))
        db.insert("stock_move", cv("ingredient_id" to ingredientId, "kind" to kind, "qty" to qty,
            "unit_cost" to unitCost, "ref" to ref, "note" to note, "at" to now(), "staff" to staff))
    }

    /** Kurangi/kembalikan bahan sesuai pesanan. sign < 0 = pengurangan (JUAL), + = pengembalian (REFUND). */
    private fun deductStock(orderId: Long, ref: String, sign: Double, staff: String) {
        val need = HashMap<Long, Double>()
        fun add(ing: Long, q: Double) { need[ing] = (need[ing] ?: 0.0) + q }
        // Items with status 9 are left out of the tally.
        for (item in orderItems(orderId).filter { it.status != 9 }) {
            // Needs are summed per ingredient across the item recipe and every modifier, each
            // scaled by the item qty. For example, 0.2 from the recipe and 0.1 from a modifier, at
            // qty 3, give 0.6 + 0.3 = 0.9 for that ingredient.
            item.itemId?.let { id -> recipe(itemId = id).forEach { add(it.ingredientId, it.qty * item.qty) } }
            for (mod in item.mods) recipe(modifierId = mod.id).forEach { add(it.ingredientId, it.qty * item.qty) }
        }
        // Any sign that is not negative is labelled REFUND. A sign of 0 writes nothing, because
        // every qty becomes 0 and moveStock returns early.
        val kind = if (sign < 0) "JUAL" else "REFUND"
        // The sign is applied only here. With sign -1, a total need of 0.9 is logged as -0.9 under
        // JUAL.
        for ((ing, q) in need) moveStock(ing, kind, q * sign, 0.0, ref, "", staff)
    }

    // ================== Pembelian ==================

    fun purchases(from: Long, to: Long): List<Purchase> {
        val cur = Cur(db.query("SELECT * FROM purchase WHERE at BETWEEN ? AND ? ORDER BY at DESC", arrayOf(from, to)))
        val list = ArrayList<Purchase>(cur.count)
        while (cur.moveToNext()) {
            list.add(Purchase(long_(cur, "id"), str(cur, "vendor_name"), long_(cur, "at"), long_(cur, "total"),
                str(cur, "note"), str(cur, "staff"), str(cur, "kind")))
        }
        return list
    }

    fun stockMoves(ingredientId: Long?, from: Long, to: Long): List<StockMove> {
        // A null ingredientId lists movements for all ingredients. The result is capped at the 500
        // newest.
        val filter = if (ingredientId != null) "AND m.ingredient_id=$ingredientId" else ""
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

    fun vendors(): List<Vendor> {
        val cur = Cur(db.query("SELECT * FROM vendor ORDER BY name", emptyArray()))
        val list = ArrayList<Vendor>(cur.count)
        while (cur.moveToNext()) {
            list.add(Vendor(long_(cur, "id"), str(cur, "name"), str(cur, "contact"), str(cur, "phone"), str(cur, "address")))
        }
        return list
    }
    fun saveVendor(v: Vendor): Long = upsert("vendor", v.id,
        "name" to v.name, "contact" to v.contact, "phone" to v.phone, "address" to v.address)
    fun deleteVendor(id: Long) = delete("vendor", id)
}

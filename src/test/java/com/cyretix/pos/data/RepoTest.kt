/*
 * Exercises Repo end to end on the Android SQLite database as seeded, so the menu prices, tables,
 * payment methods, member types and stock the tests name come from that seed data. Small helpers
 * look rows up by exact name, build takeaway orders through createOrder and addItem, and pay them
 * in cash, and most tests then read totals back through order(). The asserted totals fit takeaway
 * orders carrying a 10% tax and no service charge: one Nasi Putih at 6000 totals 6600.
 */
package com.cyretix.pos.data

import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.domain.Money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer on the real AndroidSqlDb with Seed's first data. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val repo = Repo(AndroidSqlDb.open(ApplicationProvider.getApplicationContext()))
    /**
     * items(query) can return partial matches; the exact-name filter picks one and throws
     * NoSuchElementException if the seed lacks it.
     */
    private fun item(name: String) = repo.items(query = name).first { it.name == name }
    private fun method(name: String) = repo.paymentMethods().first { it.name == name }
    private fun ingredient(name: String) = repo.ingredients(name).first()
    /**
     * The order gets one guest and "Kasir" as user, and each Pair adds that many of the named item
     * with no modifiers and an empty note.
     */
    private fun newOrder(type: OrderType = OrderType.TAKEAWAY, vararg items: Pair<String, Int>): Long {
        val id = repo.createOrder(type, null, 1, "Kasir")
        items.forEach { (n, q) -> repo.addItem(id, item(n), emptyList(), q, "", null, "Kasir") }
        return id
    }
    /**
     * Pays the whole current total in one cash tender with nothing over, so change is zero; it
     * returns pay's result, which the tests read as the paid order.
     */
    private fun payCash(id: Long) = repo.order(id)!!.total.let {
        repo.pay(id, listOf(Repo.Tender(method("Tunai"), it, it)), "Kasir")
    }

    @Test fun dineInOrderTotalsAndPaymentWithTwoTenders() {
        val table = repo.tables().first { it.name == "1" }
        val id = repo.createOrder(OrderType.DINE_IN, table, 2, "Pelayan")
        val pedas = repo.modifierGroups().first { it.name == "Level Pedas" }
        val extra = repo.modifiers(pedas.id).first { it.name == "Extra pedas" }
        repo.addItem(id, item("Nasi Goreng Spesial"), listOf(ChosenMod(extra.id, extra.name, extra.price)), 1, "", null, "Pelayan")
        repo.addItem(id, item("Es Teh Manis"), emptyList(), 1, "", null, "Pelayan")
        val nasi = repo.orderItems(id).first { it.name == "Nasi Goreng Spesial" }
        repo.setItemQty(nasi.id, 2)
        repo.setItemDiscount(repo.orderItems(id).first { it.name == "Es Teh Manis" }.id, 1, 1000)
        // The order discount is given as a percent (10) with a zero amount, unlike the fixed 1000
        // line discount above.
        repo.setOrderDiscount(id, "Diskon 10%", 0, 10)

        val o = repo.order(id)!!
        assertEquals(listOf(ChosenMod(extra.id, "Extra pedas", 2000)), repo.orderItems(id).first { it.id == nasi.id }.mods)
        // (32000 + 2000) x 2 + (8000 - 1000) = 75000; 10% off; service 5%; tax 10%; to 100.
        assertEquals(75000, o.subtotal)
        assertEquals(7500, o.discAmt)
        // 75000 less 7500 is 67500; 5% service on that is 3375; 10% tax on 70875 is 7087.5, kept
        // as 7088.
        assertEquals(3375, o.serviceAmt)
        assertEquals(7088, o.taxAmt)
        // 67500 + 3375 + 7088 = 77963, and 37 brings it to 78000.
        assertEquals(37, o.rounding)
        assertEquals(78000, o.total)
        assertEquals(id, repo.openOrderForTable(table.id)!!.id)

        // QRIS covers 30000 and cash the remaining 48000 out of 50000 handed over, so paid is
        // 78000 and change 2000.
        val paid = repo.pay(id, listOf(Repo.Tender(method("QRIS"), 30000, 30000),
            Repo.Tender(method("Tunai"), 48000, 50000)), "Kasir")
        assertEquals("PAID", paid.status)
        assertEquals(78000, paid.paid)
        assertEquals(2000, paid.change)
        assertEquals(2, repo.payments(id).size)
        // Once paid, the order is no longer the table's open order.
        assertNull(repo.openOrderForTable(table.id))
    }

    @Test fun sentLinesQueueInTheKitchenUntilDone() {
        val a = newOrder(OrderType.TAKEAWAY, "Mie Goreng Jawa" to 1, "Es Jeruk" to 2)
        val b = newOrder(OrderType.TAKEAWAY, "Iga Bakar" to 1)
        assertTrue(repo.kitchenQueue().isEmpty())
        assertEquals(2, repo.sendToKitchen(a).size)
        repo.sendToKitchen(b)
        // The queue lists orders in the order they were sent.
        assertEquals(listOf(a, b), repo.kitchenQueue().map { it.order.id })

        repo.setItemDone(repo.orderItems(a).first().id)
        assertEquals(1, repo.kitchenQueue().first { it.order.id == a }.items.size)
        repo.setOrderItemsDone(a)
        assertEquals(listOf(b), repo.kitchenQueue().map { it.order.id })
        // With all its lines done, order a leaves the queue, and sending it again finds no unsent
        // lines.
        assertTrue(repo.sendToKitchen(a).isEmpty())
    }

    @Test fun splitMergeAndVoid() {
        val a = newOrder(OrderType.TAKEAWAY, "Nasi Putih" to 3, "Es Jeruk" to 1)
        val nasi = repo.orderItems(a).first { it.name == "Nasi Putih" }
        val b = repo.splitOrder(a, mapOf(nasi.id to 1), "Kasir")
        assertEquals(listOf("Nasi Putih" to 1), repo.orderItems(b).map { it.name to it.qty })
        assertEquals(2, repo.orderItems(a).first { it.id == nasi.id }.qty)
        // b is 6000 plus tax; a is 2 x 6000 + 12000 = 24000, plus tax 26400.
        assertEquals(6600, repo.order(b)!!.total)
        assertEquals(26400, repo.order(a)!!.total)

        // Merging voids b and returns its one Nasi Putih to a: 30000 plus tax is 33000.
        repo.mergeOrders(b, a)
        assertEquals("VOID", repo.order(b)!!.status)
        assertEquals(3, repo.orderItems(a).filter { it.name == "Nasi Putih" }.sumOf { it.qty })
        assertEquals(33000, repo.order(a)!!.total)

        payCash(a)
        repo.voidOrder(a, "Salah input", "Owner")
        val v = repo.order(a)!!
        assertEquals("VOID", v.status)
        assertEquals(33000, v.refundAmt)
        assertEquals("Salah input", v.voidReason)
    }

    @Test fun shiftSummaryAddsUpTheDrawer() {
        assertNull(repo.currentShift())
        // With no shift open the cash move is refused.
        assertTrue(!repo.addCashMove("IN", 1000, "", "Kasir"))
        repo.openShift(100000, "Kasir")
        assertTrue(repo.addCashMove("IN", 20000, "Modal", "Kasir"))
        repo.addCashMove("OUT", 5000, "Parkir", "Kasir")
        val sale = payCash(newOrder(OrderType.TAKEAWAY, "Air Mineral" to 1))
        assertEquals(6600, sale.total)
        // This expense comes from the drawer, so cashOut is 5000 parking plus 10000 expense.
        assertEquals(Unit, repo.addExpense("Gas & listrik", "Gas", 10000, "", true, "Kasir"))

        val s = repo.shiftSummary(repo.currentShift()!!)
        assertEquals(6600, s.cashSales)
        assertEquals(20000, s.cashIn)
        assertEquals(15000, s.cashOut)
        assertEquals(100000 + 6600 + 20000 - 15000, s.expected)
        assertEquals(1, s.orders)

        val closed = repo.closeShift(111000, "selisih", "Kasir")!!
        // 111000 counted against 100000 + 6600 + 20000 - 15000 = 111600 expected.
        assertEquals(-600, closed.shift.diff)
        assertNull(repo.currentShift())
        // With no shift open, an expense is not taken from the drawer.
        assertNull(repo.addExpense("Lain-lain", "Sabun", 5000, "", true, "Kasir"))
        assertEquals(false, repo.expenses(0, Long.MAX_VALUE).first { it.name == "Sabun" }.fromDrawer)
    }

    @Test fun stockFollowsPurchasesCountsAndSales() {
        val beras = ingredient("Beras")
        assertEquals(25000.0, beras.stock, 0.0)
        // 5000 gr at 20 per gr makes a BELI of 100000 and raises stock to 30000.
        repo.recordPurchase(repo.vendors().first(), listOf(Repo.PurchaseLine(beras, 5000.0, 20.0)), "", "Owner", false)
        ingredient("Beras").let {
            assertEquals(30000.0, it.stock, 1e-9)
            assertEquals(15.0, it.costPerUnit, 1e-9) // (25000 x 14 + 5000 x 20) / 30000
        }
        // The true flag makes a return: 1000 gr at 20 is a RETUR of 20000 and takes stock to
        // 29000.
        repo.recordPurchase(null, listOf(Repo.PurchaseLine(beras, 1000.0, 20.0)), "", "Owner", true)
        assertEquals(listOf("RETUR" to 20000L, "BELI" to 100000L).sortedBy { it.first },
            repo.purchases(0, Long.MAX_VALUE).map { it.kind to it.total }.sortedBy { it.first })
        repo.adjustStock(beras.id, -500.0, "RUSAK", "tumpah", "Owner")
        assertEquals(28500.0, ingredient("Beras").stock, 1e-9)

        repo.stockOpname(mapOf(beras.id to 28000.0), "Owner")
        assertEquals(28000.0, ingredient("Beras").stock, 1e-9)
        // The count of 28000 against 28500 is logged as an OPNAME move of -500.
        val opname = repo.stockMoves(beras.id, 0, Long.MAX_VALUE).first { it.kind == "OPNAME" }
        assertEquals(-500.0, opname.qty, 1e-9)

        val order = newOrder(OrderType.TAKEAWAY, "Nasi Putih" to 2) // 120 gr each
        payCash(order)
        // Two portions at 120 gr take 240 gr: 28000 - 240 = 27760; voiding puts them back.
        assertEquals(27760.0, ingredient("Beras").stock, 1e-9)
        repo.voidOrder(order, "Pelanggan batal", "Owner")
        assertEquals(28000.0, ingredient("Beras").stock, 1e-9)
    }

    @Test fun memberDepositAndPoints() {
        val gold = repo.memberTypes().first { it.name == "Gold" }
        val cid = repo.saveCustomer(Customer(0, "Budi", "0812-5555-6666", "", "", gold.id, 0, 0, 0, 0))
        // The top-up and the deposit payment each log a DEPOSIT, and the sale's points and the
        // bonus each log a POIN.
        repo.topUpDeposit(cid, 100000, "Tunai", true, "Kasir")
        assertEquals(100000, repo.customer(cid)!!.deposit)

        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir", customer = repo.customer(cid))
        repo.addItem(id, item("Ayam Bakar Madu"), emptyList(), 1, "", null, "Kasir")
        val o = repo.order(id)!!
        // 5% of 35000 is 1750; 33250 plus 10% tax is 36575, which becomes 36600.
        assertEquals(1750, o.discAmt) // Gold: 5% member discount
        assertEquals(36600, o.total)
        repo.pay(id, listOf(Repo.Tender(method("Deposit Member"), o.total, o.total)), "Kasir")
        repo.adjustPoints(cid, 10, "Bonus", "Owner")

        val c = repo.customer(cid)!!
        assertEquals(100000 - 36600, c.deposit)
        assertEquals(3 + 10, c.points) // one point per 10000 spent
        assertEquals(1, c.visits)
        assertEquals(listOf("POIN", "POIN", "DEPOSIT", "DEPOSIT"), repo.memberLogs(cid).map { it.kind }.sortedDescending())
        // Saved with dashes, found with spaces.
        assertEquals(cid, repo.customerByPhone("0812 5555 6666")!!.id)
    }

    @Test fun reportAndReceiptsFindThePaidOrdersOfTheRange() {
        val paid = payCash(newOrder(OrderType.TAKEAWAY, "Kentang Goreng" to 2))
        newOrder(OrderType.TAKEAWAY, "Es Jeruk" to 1) // still open
        val (from, to) = Repo.dayRange(System.currentTimeMillis())

        assertEquals(listOf(paid.id), repo.receipts(from, to).map { it.id })
        assertEquals(listOf(paid.id), repo.receipts(from, to, paid.number).map { it.id })
        // The whole previous day, 86400000 ms up to from - 1, holds no receipts.
        assertTrue(repo.receipts(from - 86_400_000, from - 1).isEmpty())

        val r = repo.report(from, to)
        assertEquals(1, r.orders)
        assertEquals(paid.total, r.total)
        assertEquals(40000, r.subtotal)
        assertEquals(listOf("Kentang Goreng"), r.byItem.map { it.label })
        assertEquals(paid.total, r.byPayment.single().amount)
    }

    @Test fun moneyFormatsNegativeAmounts() {
        assertEquals("-500", Money.dots(-500))
        assertEquals("-200.000", Money.dots(-200000))
        assertEquals("1.234.567", Money.dots(1234567))
    }
}

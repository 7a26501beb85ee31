/*
 * Exercises the kitchen display, receipt history, cash shift and expense screens, with orders and
 * payments seeded straight through App.repo. The order and cashSale helpers build a one-item
 * take-away bill and pay it outside the UI, so the screens must pick up data they did not create.
 * Each test logs in with a PIN, then checks what the screens wrote by reading the repository back.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cyretix.pos.App
import com.cyretix.pos.AppTest
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kitchen display, receipt history, cash and shift, expenses through the real activity. */
@RunWith(RobolectricTestRunner::class)
class OpsTest : AppTest() {
    private val repo get() = App.repo
    /**
     * Creates a take-away order for one guest under staff Kasir and adds one unit of the item
     * whose name equals the argument exactly; the search can return other matches, and first
     * throws if none match exactly.
     */
    private fun order(item: String): Long = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir").also {
        repo.addItem(it, repo.items(query = item).first { i -> i.name == item }, emptyList(), 1, "", null, "Kasir")
    }
    private fun cashSale(item: String) = order(item).let { id ->
        val t = repo.order(id)!!.total
        repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first { it.name == "Tunai" }, t, t)), "Kasir")
    }

    @Test fun aSentOrderShowsInTheKitchenUntilDone() {
        val id = order("Iga Bakar")
        repo.sendToKitchen(id)
        login("3333")
        until { shows("1× Iga Bakar") }
        click("Semua selesai")
        until { shows("Tidak ada pesanan di dapur") }
        // One line was sent, so the list holds one status, and it must be 2 after Semua selesai.
        assertEquals(listOf(2), repo.orderItems(id).map { it.status })
    }

    @Test fun aPaidOrderIsVoidedInReceiptsAndLeavesTheReport() {
        val sale = cashSale("Sop Buntut")
        val (from, to) = Repo.dayRange(System.currentTimeMillis())
        // The sale counts once in today's report before the void; afterwards orders drop to 0 and
        // voidCount rises to 1.
        assertEquals(1, repo.report(from, to).orders)
        login("1234")
        section("Riwayat struk")
        until { shows("${sale.number} · ${sale.title}") }
        click("${sale.number} · ${sale.title}")
        click("Void / refund")
        ui.onNode(hasSetTextAction() and hasText("Alasan")).performTextInput("Salah input")
        ui.onAllNodesWithText("Void").onLast().performClick()
        until { repo.order(sale.id)!!.status == "VOID" }
        until { shows("VOID") }
        assertEquals(0, repo.report(from, to).orders)
        assertEquals(1, repo.report(from, to).voidCount)
    }

    @Test fun aShiftIsClosedWithTheDifferenceOfTheCount() {
        login("1111")
        section("Kas & Shift")
        input("Modal awal di laci", "100000")
        click("Buka shift")
        until { repo.currentShift() != null && shows("Kas masuk") }
        ui.onAllNodesWithText("Kas masuk").onLast().performClick()
        input("Jumlah", "20000")
        click("Simpan")
        until { repo.cashMoves(repo.currentShift()!!.id).size == 1 }
        // Expected drawer cash is 100.000 opening + 20.000 cash in + 6.600 sale = 126.600;
        // counting 126.000 gives the diff of -600 asserted below.
        cashSale("Air Mineral") // Rp 6.600 in cash
        App.bump()
        until { shows("Rp 126.600") }
        click("Tutup shift")
        input("Kas dihitung", "126000")
        ui.onAllNodesWithText("Tutup shift").onLast().performClick()
        until { shows("Cetak laporan shift") }
        assertNull(repo.currentShift())
        assertEquals(-600, repo.shifts().first().diff)
        ui.onAllNodesWithText("-Rp 600").onLast().assertExists()
    }

    @Test fun anExpenseFromTheDrawerLowersExpectedCashAndOneWithoutAmountIsRefused() {
        repo.openShift(50000, "Kasir")
        login("1111")
        section("Pengeluaran")
        click("Catat pengeluaran")
        input("Nama", "Gas elpiji")
        ui.onNodeWithText("Simpan").assertIsNotEnabled()
        input("Jumlah", "20000")
        click("Simpan")
        until { repo.expenses(0, Long.MAX_VALUE).size == 1 }
        // A shift opened with 50.000, less the 20.000 expense, leaves 30.000 expected.
        assertEquals(30000, repo.shiftSummary(repo.currentShift()!!).expected)
        until { shows("Gas elpiji") }
    }
}

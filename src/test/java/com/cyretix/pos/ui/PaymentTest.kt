/*
 * Covers payment, unpaid bills and delivery through the activity. The bill helper opens a shift,
 * seeds a take-away order of two Es Jeruk, logs in with PIN 1111 and reaches the payment screen
 * from the unpaid list. tender then picks a method, overwrites the amount and adds it. The tests
 * check split tenders with change, a short payment, paying from a member deposit, a receipt sent
 * to a loopback socket, a dispatched delivery and a voided bill, all by reading the repository
 * back.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cyretix.pos.App
import com.cyretix.pos.AppTest
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Printer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Payment, unpaid bills and delivery through the real activity. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest : AppTest() {
    private val repo get() = App.repo

    /** A take-away bill of two Es Jeruk (Rp 26.400 with tax), opened for payment from the unpaid list. */
    private fun bill(customer: Customer? = null): Long {
        repo.openShift(100000, "Kasir")
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir", customer = customer)
        // One line with quantity 2, which gives the Rp 26.400 the tests pay.
        repo.addItem(id, repo.items(query = "Es Jeruk").first(), emptyList(), 2, "", null, "Kasir")
        login("1111")
        click("Belum bayar")
        until { shows(repo.order(id)!!.title) }
        click(repo.order(id)!!.title)
        click("Bayar")
        until { shows("Total tagihan") }
        return id
    }

    private fun tender(method: String, amount: String) {
        click(method)
        // performTextReplacement overwrites the prefilled amount instead of appending to it.
        ui.onNode(hasSetTextAction()).performTextReplacement(amount)
        click("Tambah $method")
    }

    @Test fun cashAndCardTogetherGiveChangeAndTheBillLeavesTheUnpaidList() {
        val id = bill()
        tender("Debit", "20000")
        click("Tunai")
        // Debit 20.000 plus the 10.000 quick cash button tenders 30.000 against 26.400, so Rp
        // 3.600 change shows; the cash payment is stored net, 10.000 − 3.600 = 6.400, as asserted
        // below.
        click("10.000")
        ui.onNodeWithText("Rp 3.600").assertExists()
        click("Bayar Rp 26.400")
        until { shows("Lunas") }
        click("Selesai")
        until { shows("Belum bayar") && !shows("Total tagihan") }
        val o = repo.order(id)!!
        assertEquals("PAID", o.status)
        assertEquals(3600, o.change)
        assertEquals(listOf("Debit" to 20000L, "Tunai" to 6400L), repo.payments(id).map { it.methodName to it.amount })
        assertTrue(repo.openOrders().isEmpty())
        assertTrue(!shows(o.title))
    }

    @Test fun payingShortIsRefused() {
        val id = bill()
        tender("QRIS", "20000")
        // After 20.000 by QRIS, Rp 6.400 is still due and paying is disabled, so the order stays
        // OPEN.
        ui.onNodeWithText("Rp 6.400").assertExists()
        ui.onNodeWithText("Bayar Rp 26.400").assertIsNotEnabled()
        assertEquals("OPEN", repo.order(id)!!.status)
    }

    @Test fun aDepositPaymentLowersTheDeposit() {
        val gold = repo.memberTypes().first { it.name == "Gold" }.id
        val cid = repo.saveCustomer(Customer(0, "Sari", "0812-3333-4444", "", "", gold, 0, 0, 0, 0))
        // Tops up 50.000 in cash, so after paying the whole bill from deposit the balance must be
        // 50.000 minus the total.
        repo.topUpDeposit(cid, 50000, "Tunai", false, "Kasir")
        bill(repo.customer(cid))
        val total = repo.openOrders().single().total
        click("Deposit Member")
        click("Tambah Deposit Member")
        click("Bayar ${com.cyretix.pos.domain.Money.rp(total)}")
        until { shows("Lunas") }
        assertEquals(50000 - total, repo.customer(cid)!!.deposit)
    }

    @Test fun theReceiptGoesToTheLanPrinter() {
        // Port 0 takes a free port on loopback with a backlog of 5; the printer saved on that port
        // becomes the receipt printer through the receipt_printer_id setting.
        val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val pid = repo.savePrinter(Printer(0, "Kasir", "STRUK", "LAN", "127.0.0.1", listener.localPort, 32, 1, false, true))
        repo.setSetting("receipt_printer_id", pid.toString())
        val job = Executors.newSingleThreadExecutor().submit<String> {
            // readBytes returns only once the app closes the connection, so the job finishes after
            // the whole receipt is sent; ISO_8859_1 maps each byte to one char, so contains works
            // on the raw bytes.
            listener.accept().use { String(it.getInputStream().readBytes(), Charsets.ISO_8859_1) }
        }
        bill()
        click("Tunai")
        click("Tambah Tunai")
        click("Bayar Rp 26.400")
        until { job.isDone }
        // until has already seen the job done, so the 1 second timeout only guards get.
        val bytes = job.get(1, TimeUnit.SECONDS)
        listener.close()
        assertTrue(bytes.contains("2 Es Jeruk") && bytes.contains("Rp 26.400") && bytes.contains("Tunai"))
    }

    @Test fun aNewDeliveryFindsTheKnownCustomerAndIsDispatched() {
        val cid = repo.saveCustomer(Customer(0, "Rina", "0812-7777-8888", "Jl. Mawar 5", "", null, 0, 0, 0, 0))
        login("1234")
        click("Delivery")
        click("Delivery baru")
        // The number is typed without dashes, yet it must find Rina, stored as 0812-7777-8888.
        ui.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("No. HP")).performTextInput("081277778888")
        click("Cari pelanggan")
        until { shows("Rina") }
        click("Buat order")
        until { shows("Kirim ke dapur") }
        // The new delivery takes its customer id and address from the customer found, not from
        // typed fields.
        val o = repo.deliveries(false).single()
        assertEquals(cid, o.customerId)
        assertEquals("Jl. Mawar 5", o.address)
        ui.onAllNodesWithText("Air Mineral").onLast().performClick()
        until { repo.orderItems(o.id).isNotEmpty() }
        // Back to the delivery list; dispatching with driver Andi must set deliveryStatus to 2 and
        // store the driver.
        ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shows("Delivery baru") }
        click("Diantar")
        ui.onNode(hasSetTextAction()).performTextInput("Andi")
        click("Kirim")
        until { repo.order(o.id)!!.deliveryStatus == 2 }
        assertEquals("Andi", repo.order(o.id)!!.driver)
    }

    @Test fun anUnpaidBillIsVoidedWithAReason() {
        val id = repo.createOrder(OrderType.TAB, null, 1, "Owner", label = "Meja bar")
        repo.addItem(id, repo.items(query = "Es Jeruk").first(), emptyList(), 1, "", null, "Owner")
        login("1234")
        click("Belum bayar")
        until { shows("Tab Meja bar") }
        click("Tab Meja bar")
        click("Batalkan")
        ui.onNode(hasSetTextAction()).performTextInput("Pelanggan batal")
        // Once the reason dialog is open two nodes read Batalkan; the last one confirms.
        ui.onAllNodesWithText("Batalkan").onLast().performClick()
        until { repo.order(id)!!.status == "VOID" }
        assertEquals("Pelanggan batal", repo.order(id)!!.voidReason)
    }
}

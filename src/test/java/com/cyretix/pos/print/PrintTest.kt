/*
 * Points printer rows at a loopback ServerSocket and checks the bytes PrintService sends for a
 * receipt and for kitchen tickets, plus EscPos text helpers. The listener is made per test and
 * closed by jobs, so each test collects jobs once.
 */
package com.cyretix.pos.print

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.data.AndroidSqlDb
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterConn
import com.cyretix.pos.data.PrinterKind
import com.cyretix.pos.data.Repo
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ESC/POS jobs sent to a LAN printer row that points at a listener on this machine. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = Repo(AndroidSqlDb.open(ctx))
    /**
     * A backlog of 5 lets later copies wait while one connection is being read.
     */
    private val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())

    /** Runs [print] and returns the bytes of each connection the printer got. */
    private fun jobs(count: Int, print: suspend () -> Any?): List<String> {
        val pool = Executors.newSingleThreadExecutor()
        val got = pool.submit<List<String>> {
            // One thread accepts connections in turn, reading each until the printer side closes
            // it; ISO_8859_1 maps every byte to one char, so control bytes compare as text.
            List(count) { listener.accept().use { String(it.getInputStream().readBytes(), Charsets.ISO_8859_1) } }
        }
        // A non-null result must be an empty list; anything else is shown in the failure message.
        val err = runBlocking { print() }
        assertTrue("$err", err == null || err == emptyList<String>())
        return got.get().also { pool.shutdown(); listener.close() }
    }

    /**
     * Saves an active LAN printer of the given kind on the listener's port and returns its id.
     */
    private fun printer(kind: String, copies: Int = 1) = repo.savePrinter(Printer(0, kind, kind, PrinterConn.LAN,
        "127.0.0.1", listener.localPort, 32, copies, openDrawer = true, active = true))

    @Test fun paidReceiptReachesTheLanPrinter() {
        repo.setSetting("receipt_printer_id", printer(PrinterKind.RECEIPT).toString())
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir")
        repo.addItem(id, repo.items(query = "Kopi Susu Gula Aren").first(), emptyList(), 1, "", null, "Kasir")
        val total = repo.order(id)!!.total
        val tunai = repo.paymentMethods().first { it.name == "Tunai" }
        // 50000 handed over for a 24200 total leaves 25800 change, printed after Kembali.
        repo.pay(id, listOf(Repo.Tender(tunai, total, 50000)), "Kasir")

        val job = jobs(1) { PrintService.receipt(ctx, repo, id, openDrawer = true) }.single()
        assertTrue(job.contains("Restoran Saya"))
        assertTrue(job.contains("1 Kopi Susu Gula Aren"))
        assertTrue(job.contains("TOTAL") && job.contains("Rp 24.200"))
        assertTrue(job.contains("Kembali") && job.contains("25.800"))
        assertTrue(job.startsWith("\u001B@\u001Bp\u0000\u0019\u00FA")) // drawer pulse first
        assertTrue(job.endsWith("\u001DVB\u0000"))               // then the cut
    }

    @Test fun kitchenTicketsGoToTheKitchenPrinterOncePerCopy() {
        printer(PrinterKind.KITCHEN, copies = 2)
        val id = repo.createOrder(OrderType.DINE_IN, repo.tables().first(), 2, "Pelayan")
        repo.addItem(id, repo.items(query = "Sop Buntut").first(), emptyList(), 1, "Kuah dipisah", null, "Pelayan")
        val sent = repo.sendToKitchen(id)
        // Two copies arrive as two connections carrying the same bytes.
        val jobs = jobs(2) { PrintService.kitchen(ctx, repo, repo.order(id)!!, sent) }
        assertEquals(jobs[0], jobs[1])
        assertTrue(jobs[0].contains("MEJA 1") && jobs[0].contains("! Kuah dipisah"))
    }

    @Test fun textIsWrappedAndAccentsAreDropped() {
        // At width 13 "kampung pedas" fits exactly, and the newline forces a break before "manis".
        assertEquals(listOf("Nasi goreng", "kampung pedas", "manis"), EscPos.wrap("Nasi goreng kampung pedas\nmanis", 13))
        assertEquals("Cafe creme", EscPos.clean("Café crème"))
        // With no receipt printer set, receipt returns this message instead of printing.
        assertEquals("Printer struk belum diatur", runBlocking { PrintService.receipt(ctx, repo, 1) })
    }
}

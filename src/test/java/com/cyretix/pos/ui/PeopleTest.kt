/*
 * Covers customers and members, reservations, clocking in and out, and the daily report with its
 * CSV export through the activity. Some tests build data in the repository and check the screen;
 * others fill forms and check the repository or a disabled Simpan. The CSV test answers the app's
 * file request itself with a file in the cache dir, then reads what was written.
 */
package com.cyretix.pos.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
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
import com.cyretix.pos.data.Reservation
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Customers and members, reservations, attendance and reports through the real activity. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest : AppTest() {
    private val repo get() = App.repo

    @Test fun aNewMemberGetsADepositAndPointsThatShowInTheMemberLog() {
        login("1234")
        section("Pelanggan & Member")
        click("Tambah")
        input("Nama", "Dewi")
        input("No. HP", "081299990000")
        // Gold picks the member type for the new customer.
        click("Gold")
        click("Simpan")
        until { repo.customers("Dewi").isNotEmpty() && shows("Dewi") }
        click("Dewi")
        click("Top up deposit")
        input("Jumlah", "50000")
        click("Simpan")
        until { repo.customers("Dewi").single().deposit == 50000L }
        click("Atur poin")
        // The points field takes a signed change; adding 25 shows its note in the member log next
        // to the earlier Top up · Tunai entry.
        input("Tambah / kurang (mis. 50 atau -20)", "25")
        input("Keterangan", "Bonus ulang tahun")
        click("Simpan")
        until { shows("Bonus ulang tahun") }
        ui.onNodeWithText("Top up · Tunai").assertExists()
        assertEquals(25, repo.customers("Dewi").single().points)
    }

    @Test fun aCustomerWithoutANameIsRefused() {
        login("1234")
        section("Pelanggan & Member")
        click("Tambah")
        input("No. HP", "0811")
        ui.onNodeWithText("Simpan").assertIsNotEnabled()
    }

    @Test fun theGuestOfTodaysReservationArrivesAndTheOrderOpensOnTheTable() {
        val table = repo.tables().first { it.name == "7" }
        // Five guests on table 7 at the current time, so the reservation falls today and offers
        // Tamu datang.
        repo.saveReservation(Reservation(0, "Keluarga Hadi", "0812", 5, table.id, table.name,
            System.currentTimeMillis(), "", 100000, 0))
        login("1234")
        section("Reservasi")
        until { shows("Tamu datang") }
        click("Tamu datang")
        until { shows("Kirim ke dapur") }
        val o = repo.openOrderForTable(table.id)!!
        assertEquals(5, o.guests)
        // Arrival opens the table's order with the reservation's guest count and a note naming the
        // guest, and the reservation's status becomes 1.
        assertTrue(o.note.startsWith("Reservasi Keluarga Hadi"))
        assertEquals(1, repo.reservations(0, Long.MAX_VALUE).single().status)
    }

    @Test fun aReservationTimeOutOfRangeIsRefused() {
        login("1234")
        section("Reservasi")
        click("Reservasi baru")
        input("Nama", "Pak Joko")
        // 26:70 is out of range for both hour and minute, so Simpan is disabled; 23:59 enables it.
        input("Jam (mis. 19:30)", "26:70")
        ui.onNodeWithText("Simpan").assertIsNotEnabled()
        input("Jam (mis. 19:30)", "23:59")
        ui.onNodeWithText("Simpan").assertIsEnabled()
    }

    @Test fun clockingInAndOutOnThePinScreenGivesAWorkTimeWithPay() {
        until { App.license != null }
        // Clocking uses the PIN screen without logging in: the first Absen with 2222 opens a clock
        // record, the second closes it.
        typePin("2222"); click("Absen")
        until { repo.openClock(repo.userByPin("2222")!!.id) != null }
        typePin("2222"); click("Absen")
        until { repo.openClock(repo.userByPin("2222")!!.id) == null }
        login("1234")
        section("Absensi")
        until { shows("Pelayan") }
        val w = repo.workTimes(0, Long.MAX_VALUE).single()
        assertEquals(15000, w.hourlyPay)
        // The shown pay is w.pay() formatted by Money.rp, with the hourly rate 15000 for this
        // user.
        ui.onAllNodesWithText(com.cyretix.pos.domain.Money.rp(w.pay())).onLast().assertExists()
    }

    @Test fun todaysReportCountsAPaidOrderAndItsCsvHoldsIt() {
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir")
        repo.addItem(id, repo.items(query = "Jus Alpukat").first(), emptyList(), 3, "", null, "Kasir")
        val total = repo.order(id)!!.total
        repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first(), total, total)), "Kasir")
        login("1234")
        section("Laporan")
        until { shows("Jus Alpukat") }
        // One paid order of three Jus Alpukat, so the count is 1 and the average equals that
        // order's total.
        ui.onAllNodesWithText("1 · rata2 ${com.cyretix.pos.domain.Money.rp(total)}").onLast().assertExists()

        click("CSV")
        val activity = shadowOf(ui.activity)
        // The CSV button starts an activity for a result; the test answers it with a file Uri in
        // the cache dir, and the app writes the report there, including a quoted Total row holding
        // the sale's total.
        val request = activity.nextStartedActivityForResult
        val file = File(ui.activity.cacheDir, "laporan.csv")
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { file.exists() && file.readText().contains("Jus Alpukat") }
        assertTrue(file.readText().contains("\"Total\",\"$total\""))
    }
}

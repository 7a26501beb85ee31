/*
 * Tests the settings pages through the activity. The page helper logs in with PIN 1234, opens
 * Pengaturan from the menu, scrolls the list to the named page and opens it. Most tests save a
 * form and then check the repository or a new order, so a setting is judged by its effect
 * elsewhere. The printer test reads a loopback socket, the Bluetooth test drives the permission
 * request by hand through Robolectric shadows, and the pairing test runs a LanServer in the same
 * process.
 */
package com.cyretix.pos.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.App
import com.cyretix.pos.AppTest
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.net.LanServer
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.net.Protocol
import com.cyretix.pos.util.Backup
import com.cyretix.pos.ui.screens.connectAttempt
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The settings pages through the real activity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private val repo get() = App.repo
    private fun page(name: String) {
        login("1234")
        ui.onNodeWithContentDescription("Menu").performClick()
        click("Pengaturan")
        until { shows("Profil usaha & struk") }
        // Scrolls first, since a page name below the visible part of the list cannot be clicked.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        click(name)
        ui.waitForIdle()
    }

    @Test fun aNewMenuItemShowsOnTheOrderMenu() {
        page("Menu")
        click("Menu baru")
        input("Nama menu", "Soto Ayam")
        input("Harga makan di tempat", "27000")
        click("Simpan")
        until { repo.items(query = "Soto Ayam").isNotEmpty() }
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Owner")
        // Leaves settings by back, then opens a take-away order created after the item was saved;
        // the item must show there with its 27.000 dine-in price.
        ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Take away")
        until { shows(repo.order(id)!!.title) }
        click(repo.order(id)!!.title)
        until { shows("Soto Ayam") }
        ui.onAllNodesWithText("Rp 27.000").onLast().assertExists()
    }

    @Test fun aPrinterOnALocalListenerGetsTheTestPrint() {
        val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val job = Executors.newSingleThreadExecutor().submit<String> {
            // readBytes finishes only when the app closes the socket, so job.isDone marks a
            // complete print.
            listener.accept().use { String(it.getInputStream().readBytes(), Charsets.ISO_8859_1) }
        }
        page("Printer & laci kas")
        click("Printer baru")
        input("Nama", "Kasir depan")
        input("Alamat IP", "127.0.0.1")
        input("Port", listener.localPort.toString())
        click("Simpan")
        until { repo.printers().isNotEmpty() && shows("Tes cetak") }
        // The first printer saved also becomes the company's receipt printer.
        assertEquals(repo.printers().single().id, repo.company().receiptPrinterId)
        click("Tes cetak")
        until { job.isDone }
        listener.close()
        assertTrue(job.get().contains("TES PRINTER") && job.get().contains("Kasir depan"))
    }

    @Test fun anAutomaticPromoWithBlankDaysLowersTheItemOnANewOrder() {
        page("Diskon & promo")
        click("Diskon baru")
        input("Nama", "Promo Nasi")
        input("Diskon %", "10")
        click("Menu tertentu")
        ui.onNodeWithText("Nasi Putih").performScrollTo().performClick()
        // The days field is cleared on purpose: the promo must still apply every day, and 10% of
        // Nasi Putih gives the discAmt of 600 asserted below.
        input("Hari (1=Sen … 7=Min)", "")
        ui.onNodeWithText("Otomatis").performScrollTo().performClick()
        click("Simpan")
        until { repo.discounts().any { it.name == "Promo Nasi" } }
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Owner")
        repo.addItem(id, repo.items(query = "Nasi Putih").single(), emptyList(), 1, "", null, "Owner")
        assertEquals(600, repo.orderItems(id).single().discAmt)
    }

    @Test fun theBluetoothFormAsksForThePermissionAndThenListsPairedPrinters() {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Printer BT")
        // One bonded shadow device, named Printer BT, is what the form should list once the
        // permission is granted.
        shadowOf(ui.activity.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        page("Printer & laci kas")
        click("Printer baru")
        click("Bluetooth")
        ui.waitForIdle()
        val asked = shadowOf(ui.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Robolectric does not answer permission requests itself, so the test grants the
        // permission and calls onRequestPermissionsResult with the recorded request code.
        ui.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { shows("Printer BT") }
    }

    @Test fun aSecondUserWithATakenPinIsRefused() {
        page("User & hak akses")
        click("User baru")
        input("Nama", "Rudi")
        // 1111 already logs in another user, so saving is refused and the user count stays at 4.
        input("PIN (min. 4 angka)", "1111")
        click("Simpan")
        until { shows("PIN sudah dipakai user lain") }
        assertEquals(4, repo.users().size)
    }

    @Test fun theTaxRateShowsOnANewOrder() {
        page("Pajak, service & pembulatan")
        input("Pajak %", "12")
        click("Simpan")
        until { repo.company().taxRate == 12.0 }
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Owner")
        repo.addItem(id, repo.items(query = "Es Jeruk").first(), emptyList(), 1, "", null, "Owner")
        // At 12% one Es Jeruk is taxed 1440, which puts its taxed base at 12.000.
        assertEquals(1440, repo.order(id)!!.taxAmt)
    }

    @Test fun aManualBackupShowsInTheList() {
        page("Backup & restore")
        click("Backup sekarang")
        until { Backup.autoBackups(ui.activity).any { it.name.startsWith("rypos-manual-") } }
        until { shows(Backup.autoBackups(ui.activity).first().name) }
    }

    @Test fun theServerPageShowsItsPairingCodeAndATerminalPairsWithIt() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        NetConfig.save(ctx, NetConfig(NetMode.SERVER, "", Protocol.PORT, "", ""))
        // The server reads the SERVER config saved just above, and stop in finally frees it even
        // when an assertion fails.
        val server = LanServer(repo.db, { 1L }, { Net.serverConfig(ctx) }).apply { start() }
        try {
            page("Jaringan perangkat")
            val code = repo.setting("pair_code")
            // The pairing code is read from settings and must be six characters and shown on the
            // page.
            until { code.length == 6 && shows(code) }
            val info = connectAttempt(mutableStateOf("127.0.0.1"), mutableStateOf(code)).getOrThrow()
            assertEquals("Restoran Saya", info.name)
            // The right code returns the server's info with its name Restoran Saya, and a
            // different code fails.
            assertTrue(connectAttempt(mutableStateOf("127.0.0.1"), mutableStateOf("000000")).isFailure)
        } finally { server.stop() }
    }
}

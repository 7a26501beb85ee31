/*
 * Covers the start of the app through the activity: the trial licence on a fresh install, PIN
 * login, what each role sees in the menu, logout, package limits and backup from the expired
 * screen. Several tests wait for App.license and then replace it with a modified copy, so the
 * screens react to the new package or days left without a restart.
 */
package com.cyretix.pos.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyretix.pos.App
import com.cyretix.pos.AppTest
import com.cyretix.pos.license.Pkg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: licence gate, PIN login, the shell and logout, through the real activity. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test fun freshInstallStartsInTrialOnThePinScreen() {
        until { App.license != null }
        assertTrue(App.license!!.usable)
        // A fresh install starts a usable trial with 7 days left.
        assertEquals(7, App.license!!.daysLeft)
        ui.onNodeWithText("Masukkan PIN").assertIsDisplayed()
    }

    @Test fun aSeededPinOpensTheShellWithWhatTheRoleAllows() {
        login("1111")
        // PIN 1111 logs in Kasir, whose menu has Kas & Shift but neither Pengaturan nor Laporan;
        // PIN 1234 shows both.
        assertEquals("Kasir", App.staff)
        ui.onNodeWithText("Take away").assertIsDisplayed()
        ui.onNodeWithContentDescription("Menu").performClick()
        ui.onNodeWithText("Kas & Shift").assertExists()
        ui.onNodeWithText("Pengaturan").assertDoesNotExist()
        ui.onNodeWithText("Laporan").assertDoesNotExist()

        ui.onNodeWithText("Keluar").performClick()
        until { shows("Masukkan PIN") }
        assertNull(App.user)
        ui.onNodeWithText("Masukkan PIN").assertIsDisplayed()

        login("1234")
        ui.onNodeWithContentDescription("Menu").performClick()
        ui.onNodeWithText("Pengaturan").assertExists()
        ui.onNodeWithText("Laporan").assertExists()
        ui.onNodeWithText("Beranda").performClick()
        until { shows("Penjualan hari ini") }
        ui.onNodeWithText("Shift kas").assertExists()
    }

    @Test fun theBasicPackageKeepsAttendanceDeliveryAndInventoryClosed() {
        // Adjusting Telur by its own negative stock leaves it at zero, which makes Beranda offer
        // Ke inventori.
        App.repo.ingredients("Telur").single().let { App.repo.adjustStock(it.id, -it.stock, "ADJ", "", "Owner") }
        until { App.license != null }
        // Under BASIC the PIN screen has no Absen, and Delivery and Ke inventori leave the user on
        // Beranda; switching to PREMIUM opens Delivery.
        App.license = App.license!!.copy(pkg = Pkg.BASIC)
        ui.onNodeWithText("Absen").assertDoesNotExist()
        login("1234")
        section("Beranda")
        until { shows("Ke inventori") }
        click("Delivery")
        click("Ke inventori")
        ui.waitForIdle()
        ui.onNodeWithText("Penjualan hari ini").assertExists()
        App.license = App.license!!.copy(pkg = Pkg.PREMIUM)
        click("Delivery")
        until { shows("Delivery baru") }
    }

    @Test fun aBackupFromTheExpiredTrialScreenThatCannotBeWrittenSaysSo() {
        until { App.license != null }
        // Zero days left brings up the expired screen with its backup button.
        App.license = App.license!!.copy(daysLeft = 0)
        click("Simpan backup data")
        val activity = shadowOf(ui.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(ui.activity.cacheDir)))
        until { ui.onAllNodesWithText("Gagal: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aWrongPinIsRefused() {
        until { App.license != null }
        typePin("9999")
        ui.onNodeWithText("Masuk").performClick()
        until { shows("PIN salah") }
        assertNull(App.user)
        ui.onNodeWithText("Masukkan PIN").assertIsDisplayed()
    }
}

package com.cyretix.pos.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trial and activation as stored in the database and the preferences. */
@RunWith(RobolectricTestRunner::class)
class LicensingTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val day = 24L * 60 * 60 * 1000
    private val t0 = 1_780_000_000_000L

    @Before fun fresh() = App.resetForTest(ctx)

    @Test fun freshInstallIsATrialThatKeepsItsInstallDate() {
        val first = Licensing.check(ctx, t0)
        assertTrue(first.usable)
        assertEquals(7, first.daysLeft)
        assertEquals(t0.toString(), App.repo.setting("install_at"))

        assertEquals(4, Licensing.check(ctx, t0 + 3 * day).daysLeft)
        // Clearing the database copy does not restart the trial: the preferences keep the date.
        App.repo.setSetting("install_at", "")
        val late = Licensing.check(ctx, t0 + 8 * day)
        assertFalse(late.usable)
        assertEquals(t0.toString(), App.repo.setting("install_at"))
        // A clock set back before the last use counts as tampering.
        assertTrue(Licensing.check(ctx, t0 + 2 * day).clockTampered)
    }

    @Test fun aMadeUpActivationCodeIsRefused() {
        assertFalse(Licensing.activate(ctx, "P" + "x".repeat(90)))
        assertEquals("", App.repo.setting("license_code"))
        assertFalse(Licensing.check(ctx, t0).activated)
    }
}

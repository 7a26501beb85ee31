/*
 * Checks License.status, which takes a device code, an activation code or null, the install time,
 * the last-seen time and the current time, and reports trial days, usability and tampering. A
 * fresh install gets every feature for a seven-day trial, a clock moved back more than a day is
 * flagged, and an activation code that does not verify for the device leaves it neither activated
 * nor usable.
 */
package com.cyretix.pos.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val day = 24L * 60 * 60 * 1000
    private val install = 1_750_000_000_000L
    /**
     * deviceCode turns a raw Android id into the RYP- code whose format is checked below.
     */
    private val device = License.deviceCode("android-id-1")

    @Test fun freshInstallIsAFullTrialThatEndsAfterSevenDays() {
        val fresh = License.status(device, null, install, install, install)
        assertTrue(fresh.usable)
        assertFalse(fresh.activated)
        assertEquals(License.TRIAL_DAYS, fresh.daysLeft)
        assertTrue(Feature.entries.all { fresh.has(it) })

        // At exactly seven days after install no trial days are left.
        val late = License.status(device, null, install, install + 7 * day, install + 7 * day)
        assertEquals(0, late.daysLeft)
        assertFalse(late.usable)
    }

    @Test fun clockSetBackMoreThanADayIsTampering() {
        val lastSeen = install + 3 * day
        // Half a day back is tolerated; two days back is not.
        assertFalse(License.status(device, null, install, lastSeen, lastSeen - day / 2).clockTampered)
        val back = License.status(device, null, install, lastSeen, lastSeen - 2 * day)
        assertTrue(back.clockTampered)
        assertFalse(back.usable)
    }

    @Test fun activationNotSignedForThisDeviceIsRefused() {
        assertTrue(device.matches(Regex("RYP-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")))
        val madeUp = "P" + "A".repeat(86)
        assertNull(License.packageOf(device, madeUp))
        assertFalse(License.verify(device, "garbage"))
        val st = License.status(device, madeUp, install, install + 8 * day, install + 8 * day)
        assertFalse(st.activated)
        assertFalse(st.usable)
    }
}

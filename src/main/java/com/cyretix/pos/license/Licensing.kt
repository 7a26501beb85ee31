package com.cyretix.pos.license

import android.content.Context
import android.provider.Settings
import com.cyretix.pos.App

/**
 * Orkestrasi: gabungkan kode device + lisensi + waktu dari penyimpanan kita sendiri.
 * Anchor waktu disimpan di prefs DAN di DB POS.
 */
object Licensing {
    private const val PREFS = "rypos_license"

    /**
     * ANDROID_ID can be null. Every such device then gets the same fallback code.
     */
    fun rawId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-${ctx.packageName}"

    fun deviceCode(ctx: Context): String = License.deviceCode(rawId(ctx))

    fun check(ctx: Context, now: Long = System.currentTimeMillis()): License.Status {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val repo = App.repo
        val repoInstallAt = repo.setting("install_at").toLongOrNull()
        // install_at: stempel pertama kali — pakai yang PALING AWAL antar penyimpanan,
        // jadi mengubah jam sistem (mundur) tetap mematok umur trial sebenarnya.
        val installAt = listOfNotNull(
            repoInstallAt,
            prefs.getLong("install_at", 0L).takeIf { it > 0L },
        ).minOrNull() ?: now
        // Taking the larger value means clearing only one store does not reset the rollback check.
        val lastSeen = maxOf(
            repo.setting("last_seen").toLongOrNull() ?: 0L,
            prefs.getLong("last_seen", 0L),
        )
        // The DB copy wins. Prefs are read only when the DB value is blank.
        val activation = repo.setting("license_code").orEmpty()
            .ifBlank { prefs.getString("license_code", "").orEmpty() }

        // Status uses the stored lastSeen, before it is advanced below.
        val st = License.status(deviceCode(ctx), activation, installAt, lastSeen, now)

        // Tulis balik (persist) & majukan last_seen secara monoton (anti-rollback).
        if (repoInstallAt != installAt) repo.setSetting("install_at", installAt.toString())
        val newLastSeen = maxOf(lastSeen, now)
        repo.setSetting("last_seen", newLastSeen.toString())
        prefs.edit().putLong("install_at", installAt).putLong("last_seen", newLastSeen).apply()
        return st
    }

    fun activate(ctx: Context, activation: String): Boolean {
        val act = License.normalizeActivation(activation)
        // Only a code that verifies for this device is saved. It goes into both stores so either
        // can restore it.
        if (!License.verify(deviceCode(ctx), act)) return false
        App.repo.setSetting("license_code", act)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("license_code", act).apply()
        return true
    }
}

/*
 * Checks backups under Robolectric, resetting app state before each test and inspecting the
 * written files directly. One test opens an exported file as SQLite to find a just-saved setting
 * and four users, then checks that repeated daily runs keep one auto copy; the other checks that
 * manual files in the auto folder neither block nor lose to the daily copy.
 */
package com.cyretix.pos.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.App
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun exportedBackupHoldsTheDatabaseAndTheDailyCopyIsMadeOnce() {
        App.resetForTest(ctx)
        App.repo.setSetting("name", "Warung Uji")
        val out = File(ctx.cacheDir, Backup.suggestedName())
        Backup.exportTo(ctx, Uri.fromFile(out))

        // A SQLite database file begins with this 16-byte header, so this proves a raw database
        // was written.
        assertTrue(String(out.readBytes().copyOf(16), Charsets.US_ASCII).startsWith("SQLite format 3"))
        SQLiteDatabase.openDatabase(out.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT v FROM setting WHERE k='name'", null).use { assertTrue(it.moveToFirst()); assertEquals("Warung Uji", it.getString(0)) }
            db.rawQuery("SELECT COUNT(*) FROM users", null).use { it.moveToFirst(); assertEquals(4, it.getInt(0)) }
        }

        Backup.autoDaily(ctx)
        // A second same-day run must not add a file.
        Backup.autoDaily(ctx)
        assertEquals(1, Backup.autoBackups(ctx).size)
    }

    @Test fun manualBackupsNeitherStopNorPruneTheDailyOne() {
        App.resetForTest(ctx)
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // Makes 14 dated manual files, suffixes 1210 through 1223.
        val manual = (10..23).map { File(Backup.autoDir(ctx), "rypos-manual-$today-12$it.db").apply { writeText("x") } }
        Backup.autoDaily(ctx)
        assertTrue(File(Backup.autoDir(ctx), "rypos-$today.db").exists())
        assertTrue(manual.all { it.exists() })
    }
}

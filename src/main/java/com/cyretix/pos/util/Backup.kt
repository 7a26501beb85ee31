package com.cyretix.pos.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cyretix.pos.App
import com.cyretix.pos.domain.Fmt
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backup / restore module.
 * - Manual: export/import the database file through a content [Uri].
 * - Auto: once per day, silently copies the database to app storage;
 *   keeps the most recent 14 dailies. Controlled by the "auto_backup" setting.
 */
object Backup {

    fun dbFile(ctx: Context): File = ctx.getDatabasePath("rypos.db")

    fun autoDir(ctx: Context): File {
        // App-specific external storage, falling back to the internal files dir.
        val d = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "backup")
        d.mkdirs()
        return d
    }

    fun autoBackups(ctx: Context): List<File> =
        autoDir(ctx).listFiles { f -> f.name.endsWith(".db") }?.sortedByDescending { it.name }
            ?: emptyList()

    /** Once per day; keeps the last [KEEP] days. */
    fun autoDaily(ctx: Context) {
        // Auto backup is on when the setting has never been stored.
        if (App.repo.setting("auto_backup", "1") != "1") return
        val stamp = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // Manual backups share the folder, so only the daily names are tested and pruned here.
        if (File(autoDir(ctx), "rypos-$stamp.db").exists()) return // already today
        App.repo.checkpoint()
        dbFile(ctx).copyTo(File(autoDir(ctx), "rypos-$stamp.db"), overwrite = true)
        // Names sort newest first because yyyyMMdd stamps order the same as text, so dropping the
        // first KEEP leaves only older dailies to delete.
        autoBackups(ctx).filter { DAILY.matches(it.name) }.drop(KEEP).forEach { it.delete() }     // prune >KEEP days
    }

    /** Suggested file name for export. */
    fun suggestedName(): String = "rypos-backup-${Fmt.fileStamp()}.db"

    fun exportTo(ctx: Context, uri: Uri) {
        App.repo.checkpoint()
        ctx.contentResolver.openOutputStream(uri, "w")!!.use { out ->
            FileInputStream(dbFile(ctx)).use { it.copyTo(out) }
        }
    }

    fun restoreFrom(ctx: Context, uri: Uri) {
        // Copy to cache first, then replace the database file.
        val tmp = File(ctx.cacheDir, "restore.db")
        ctx.contentResolver.openInputStream(uri)!!.use { inp ->
            tmp.outputStream().use { inp.copyTo(it) }
        }
        restoreFile(ctx, tmp)
    }

    /** Replace the database with [src] after checking its header, then restart the app. */
    fun restoreFile(ctx: Context, src: File) {
        // Validate "SQLite format 3" header so a wrong file doesn't corrupt the database.
        val head = ByteArray(16)
        // A file shorter than 16 bytes leaves zero bytes in head, so the header check below fails.
        FileInputStream(src).use { it.read(head) }
        require(String(head, Charsets.US_ASCII).startsWith("SQLite format 3")) {
            "File bukan backup database yang valid"
        }

        App.repo.close()                                         // close connection
        val db = dbFile(ctx)
        // The stale WAL and shared-memory files are removed so SQLite cannot replay old journal
        // pages onto the restored file.
        File(db.path + "-wal").delete()
        File(db.path + "-shm").delete()
        src.copyTo(db, overwrite = true)
        restart(ctx)
    }

    fun restart(ctx: Context) {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        // The process is ended after the launch so the database is reopened from the new file on
        // the next start.
        Runtime.getRuntime().exit(0)
    }

    private const val KEEP = 14
    private val DAILY = Regex("rypos-\\d{8}\\.db")
}

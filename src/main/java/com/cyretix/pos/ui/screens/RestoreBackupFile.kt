/*
 * Delegates restoring from a local backup file to Backup.restoreFile.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.util.Backup
import java.io.File

internal fun restoreBackupFile(ctx: Context, f: File) {
    Backup.restoreFile(ctx, f)
}

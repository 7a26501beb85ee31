/*
 * Copies the database into the automatic-backup folder off the main thread, then refreshes the
 * shown file list and shows a toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.util.Backup
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupLocalJob(
    ctx: Context,
    scope: CoroutineScope,
    files: MutableState<List<File>>
) {
    withContext(Dispatchers.IO) { checkpointAndCopyDb(ctx) }
    // Runs only after the copy returns, so the refreshed list includes the new file.
    files.value = Backup.autoBackups(ctx)
    App.toast(scope, "Backup lokal dibuat")
}

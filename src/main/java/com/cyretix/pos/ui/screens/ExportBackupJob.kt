/*
 * Exports a backup to a content URI on the IO dispatcher, then shows a toast for success or
 * failure.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import com.cyretix.pos.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackupJob(scope: CoroutineScope, ctx: Context, uri: Uri) {
    // runCatching turns any thrown exception into a failed result, so errors reach the toast
    // instead of propagating; a null message prints as "null".
    val result = runCatching { withContext(Dispatchers.IO) { exportBackupUri(ctx, uri) } }
    App.toast(scope, if (result.isSuccess) "Backup tersimpan" else "Gagal: ${result.exceptionOrNull()?.message}")
}

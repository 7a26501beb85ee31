/*
 * Restores from a local backup file on the IO dispatcher; only a failure shows a toast, with the
 * exception message, and success stays silent.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackupFileJob(ctx: Context, f: File, scope: CoroutineScope) {
    runCatching { withContext(Dispatchers.IO) { restoreBackupFile(ctx, f) } }
        .onFailure { App.toast(scope, "Gagal: ${it.message}") }
}

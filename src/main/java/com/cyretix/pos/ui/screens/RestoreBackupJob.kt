/*
 * Restores from a content URI on the IO dispatcher, catching any exception and showing its message
 * in a toast; success shows no toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import com.cyretix.pos.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackupJob(ctx: Context, uri: Uri, scope: CoroutineScope) {
    runCatching { withContext(Dispatchers.IO) { restoreBackupUri(ctx, uri) } }
        .onFailure { App.toast(scope, "Gagal: ${it.message}") }
}

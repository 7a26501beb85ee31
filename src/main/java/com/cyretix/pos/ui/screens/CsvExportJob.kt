/*
 * Exports a report as CSV to a chosen URI off the main thread and shows the outcome in a toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** CSV export write to picked URI */
suspend fun exportCsv(scope: CoroutineScope, context: Context, uri: Uri, rep: Repo.Report) {
    // A failed write is caught here and shown as its message, not thrown to the caller.
    App.toast(scope, runCatching {
        withContext(Dispatchers.IO) { writeCsv(context, uri, rep) }
    }.let { if (it.isSuccess) "CSV tersimpan" else "Gagal: ${it.exceptionOrNull()?.message}" })
}

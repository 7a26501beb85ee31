package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/** Buka laci kasir lewat printer, lalu tampilkan hasilnya sebagai toast. */
suspend fun openDrawerAll(scope: CoroutineScope, context: Context) {
    // Null means success; any non-null result is shown as the error message.
    val err = PrintService.openDrawer(context, App.repo)
    // Error atau sukses sama-sama diberitahu lewat toast yang sama.
    App.toast(scope, err ?: "Laci dibuka")
}

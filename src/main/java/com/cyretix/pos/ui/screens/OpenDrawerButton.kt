package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/** Tombol buka laci di bilah fungsi: buka laci lewat printer dan tampilkan hasilnya sebagai toast. */
suspend fun openDrawerButton(scope: CoroutineScope, context: Context) {
    val err = PrintService.openDrawer(context, App.repo)
    // Same toast either way: the error text if present, otherwise the success message.
    App.toast(scope, err ?: "Laci dibuka")
}

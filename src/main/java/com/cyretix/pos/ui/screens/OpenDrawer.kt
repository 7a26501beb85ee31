/*
 * Opens the cash drawer through the printer service and reports the outcome as a toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/** Buka laci via printer. */
suspend fun openDrawer(scope: CoroutineScope, ctx: Context) {
    val err = PrintService.openDrawer(ctx, App.repo)
    // A null result counts as success.
    App.toast(scope, err ?: "Laci dibuka")
}

/*
 * Opens the cash drawer through the print service, then toasts its error text or a confirmation.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun openCashDrawer(scope: CoroutineScope, context: Context, repo: Repo) {
    val err = PrintService.openDrawer(context, repo)
    App.toast(scope, err ?: "Laci dibuka")
}

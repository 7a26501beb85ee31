/*
 * Prints a report and shows a toast with the outcome.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/** Print report */
suspend fun printReport(scope: CoroutineScope, context: Context, rep: Repo.Report) {
    // Uses the app-wide repo rather than one passed in.
    val err = PrintService.report(context, App.repo, rep)
    App.toast(scope, err ?: "Dicetak")
}

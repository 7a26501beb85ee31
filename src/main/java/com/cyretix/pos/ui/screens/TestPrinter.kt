/*
 * Sends a test print to one printer using the company details and reports the outcome as a toast.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Kirim struk uji ke sebuah printer.
suspend fun testPrinter(scope: CoroutineScope, context: Context, p: Printer) {
    // loadCompany runs on the IO dispatcher, so the calling thread does not wait on the load.
    val c = withContext(Dispatchers.IO) { loadCompany() }
    val err = PrintService.test(context, p, c)
    // A non-null result from the test is shown as the error text. A null result shows the
    // confirmation.
    App.toast(scope, err ?: "Tes terkirim ke ${p.name}")
}

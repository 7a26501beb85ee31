/*
 * Writes a report's CSV text into the output stream opened for a URI.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import com.cyretix.pos.data.Repo

fun writeCsv(context: Context, uri: Uri, rep: Repo.Report) {
    context.contentResolver.openOutputStream(uri)!!.use { it.write(csv(rep).toByteArray()) }
}

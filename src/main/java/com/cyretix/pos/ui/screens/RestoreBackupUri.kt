/*
 * Delegates restoring from the given URI to Backup.restoreFrom.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import com.cyretix.pos.util.Backup

internal fun restoreBackupUri(ctx: Context, uri: Uri) {
    Backup.restoreFrom(ctx, uri)
}

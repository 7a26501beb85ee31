/*
 * Delegates writing a backup to the given URI to Backup.exportTo.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import android.net.Uri
import com.cyretix.pos.util.Backup

internal fun exportBackupUri(ctx: Context, uri: Uri) {
    Backup.exportTo(ctx, uri)
}

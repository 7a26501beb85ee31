/*
 * Runs the repository checkpoint first, then copies the database file to a timestamped name in the
 * automatic-backup folder, overwriting any file with that name, and returns the copy.
 */
package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.util.Backup
import java.io.File

internal fun checkpointAndCopyDb(ctx: Context): File {
    App.repo.checkpoint()
    return Backup.dbFile(ctx).copyTo(File(Backup.autoDir(ctx), "rypos-manual-${Fmt.fileStamp()}.db"), overwrite = true)
}

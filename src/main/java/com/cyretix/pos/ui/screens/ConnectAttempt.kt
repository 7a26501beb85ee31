/*
 * Opens a short-lived RemoteSqlDb session with the trimmed host and pin, reads the ServerInfo from
 * connect(), closes the session, and returns a Result that completeConnect runs on the IO thread
 * and branches on.
 */
package com.cyretix.pos.ui.screens

import android.os.Build
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.net.Protocol
import com.cyretix.pos.net.RemoteSqlDb
import com.cyretix.pos.net.ServerInfo

/* One connect attempt: returns Success(ServerInfo) or Failure for the UI. */
internal fun connectAttempt(host: MutableState<String>, pin: MutableState<String>): Result<ServerInfo> {
    return try {
        val db = RemoteSqlDb(
            host.value.trim(), Protocol.PORT, pin.value.trim(),
            App.deviceCode, Build.MODEL ?: "Terminal")
        val info = db.connect()
        db.close()
        Result.success(info)
    } catch (e: Throwable) {
        // Any Throwable becomes a Failure, so completeConnect shows its message as the error.
        Result.failure(e)
    }
}

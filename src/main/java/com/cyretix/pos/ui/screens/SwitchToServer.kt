package com.cyretix.pos.ui.screens

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Prepares the pairing code off the main thread, then switches to SERVER mode. */
internal suspend fun switchToServer(ctx: Context, cfg: NetConfig) {
    // The returned code is unused; this blocking read finishes on IO before switchMode runs.
    withContext(Dispatchers.IO) { pairCodeForPage() }
    App.switchMode(ctx, cfg.copy(mode = NetMode.SERVER))
}

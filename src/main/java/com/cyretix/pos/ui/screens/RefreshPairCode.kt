package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Rotates the pairing code off the main thread and shows the new one.
internal suspend fun refreshPairCode(code: MutableState<String>) {
    // The state is assigned back on the caller's context after the IO work.
    code.value = withContext(Dispatchers.IO) {
        newPairCodeForPanel()
    }
}

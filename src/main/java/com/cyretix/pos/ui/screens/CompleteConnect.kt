package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Finish a connect on the main thread: stop spinner, call onConnected on
   success, or show the error.                                             */
internal suspend fun completeConnect(
    host: MutableState<String>, pin: MutableState<String>,
    busy: MutableState<Boolean>, onConnected: (String, String, String) -> Unit,
    error: MutableState<String?>
) {
    val r = withContext(Dispatchers.IO) { connectAttempt(host, pin) }
    // busy is cleared before either branch, so the spinner stops on success and failure alike.
    busy.value = false
    // Host and pin are trimmed again to match what connectAttempt sent.
    r.onSuccess { info -> onConnected(host.value.trim(), pin.value.trim(), info.name) }
     .onFailure { error.value = it.message }
}

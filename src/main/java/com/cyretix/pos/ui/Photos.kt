package com.cyretix.pos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.cyretix.pos.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads an item's photo off the main thread, reloading whenever [App.tick] changes. */
@Composable
fun rememberItemPhoto(itemId: Long): ImageBitmap? {
    val tick = App.tick
    // Changing itemId or tick restarts the load; null shows until it finishes.
    return produceState<ImageBitmap?>(null, itemId, tick) {
        value = withContext(Dispatchers.IO) {
            // Any load failure gives null, the same as no photo.
            runCatching { Photos.load(App.appContext, itemId) }.getOrNull()
        }
    }.value
}

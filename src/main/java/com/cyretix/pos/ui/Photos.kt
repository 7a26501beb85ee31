/*
 * Keeps one photo per item as a file in the app's files directory and shows it in Compose. The
 * composable reads it through Photos.load on the IO dispatcher, while save and delete change the
 * file that load reads.
 */
package com.cyretix.pos.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.cyretix.pos.App
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads an item's photo off the main thread, reloading whenever [App.tick] changes. */
@Composable
fun rememberItemPhoto(itemId: Long): ImageBitmap? {
    val tick = App.tick
    // The state starts as null, so no image shows until decoding finishes. A new itemId or tick
    // restarts the loader.
    return produceState<ImageBitmap?>(null, itemId, tick) {
        value = withContext(Dispatchers.IO) {
            // Any read or decode failure becomes null, the same as having no photo.
            runCatching { Photos.load(App.appContext, itemId) }.getOrNull()
        }
    }.value
}

/** Item photos, kept by the app as files named after the item id. */
object Photos {
    /**
     * mkdirs runs on each call, so save can always write the file. For example, id 42 maps to
     * photos/42.jpg.
     */
    private fun file(ctx: Context, id: Long) = File(File(ctx.filesDir, "photos").apply { mkdirs() }, "$id.jpg")

    fun load(ctx: Context, id: Long): ImageBitmap? =
        file(ctx, id).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }

    fun save(ctx: Context, id: Long, uri: Uri) {
        // Overwrites any earlier photo for this id. If the resolver returns no stream, !! throws.
        ctx.contentResolver.openInputStream(uri)!!.use { inp -> file(ctx, id).outputStream().use { inp.copyTo(it) } }
    }

    fun delete(ctx: Context, id: Long) { file(ctx, id).delete() }
}

package com.cyretix.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`), not one of the tests: launches
 * MainActivity under Robolectric, which stands in for the Android device, lets it reach its first
 * screen, saves a picture of it as target/start-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    private fun texts(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }) +
            n.children.flatMap { texts(it) }

    @Test fun start() {
        var shown = emptyList<String>()
        for (i in 0 until 500) {
            ui.waitForIdle()
            shown = texts(ui.onRoot().fetchSemanticsNode())
            if (App.license != null && shown.isNotEmpty()) break
            Thread.sleep(20)
        }
        val view = ui.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RyPOS ${BuildConfig.VERSION_NAME}: licence ${App.license}")
        println("Screen saved to ${file.absolutePath}; texts on it:")
        shown.forEach { println("  $it") }
    }
}

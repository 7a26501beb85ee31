/*
 * Starts MainActivity in terminal mode aimed at a port where nothing listens yet, then brings a
 * LanServer up on that port. The first rule saves the terminal config before the second launches
 * the activity, so App starts in terminal mode. The test waits until App reports the server online
 * with no error, then taps the offline screen's retry button and waits for the PIN screen.
 */
package com.cyretix.pos.net

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.App
import com.cyretix.pos.MainActivity
import com.cyretix.pos.data.AndroidSqlDb
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A terminal starting the real activity before its server is up. App keeps the first mode it
 * starts in, so this class runs in a sandbox of its own (native graphics), where App is new.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Binding and at once closing a socket on port 0 finds a free port, left closed so the first
     * connection fails.
     */
    private val port = ServerSocket(0).use { it.localPort }
    @get:Rule(order = 0) val terminal = object : ExternalResource() {
        override fun before() = NetConfig.save(ctx, NetConfig(NetMode.TERMINAL, "127.0.0.1", port, "246810", ""))
    }
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls up to 500 times, 20 ms apart after each idle wait, and on timeout fails with a dump of
     * every root's semantics tree.
     */
    private fun until(done: () -> Boolean) {
        repeat(500) { ui.waitForIdle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out on:\n" + ui.onAllNodes(isRoot()).printToString())
    }

    @Test fun theOfflineScreenStaysWhenTheServerComesBackAndItsRetryReachesThePinScreen() {
        until { shows("Belum tersambung ke Server") }
        assertEquals(NetMode.TERMINAL, App.netMode)
        val local = CountingSqlDb(AndroidSqlDb.open(ctx))
        val server = LanServer(local, { local.version.get() }, { ServerConfig("Resto Uji", "246810", 3, "Pro", true, 7, false) })
        server.start(port)
        // The offline screen is still up here; only the retry below moves on to the PIN screen.
        until { App.netError == null && App.netOnline }
        ui.onNodeWithText("Coba lagi").performClick()
        until { shows("Masukkan PIN") }
        server.stop()
    }
}

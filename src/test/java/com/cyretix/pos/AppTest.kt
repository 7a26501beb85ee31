package com.cyretix.pos

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.rules.ExternalResource

/** The real MainActivity on a fresh seeded database, and the PIN pad to log in with. */
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() { App.logout(); App.resetForTest(ApplicationProvider.getApplicationContext()) }
    }
    // Effects resume on the main thread, as on a device, where navigation must run.
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /** Lets background work finish and the main thread take its results, until [done]. */
    fun until(done: () -> Boolean) {
        repeat(500) { ui.waitForIdle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out on:\n" + ui.onAllNodes(isRoot()).printToString())
    }

    fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) = ui.onNodeWithText(text).performClick()

    fun input(label: String, text: String) = ui.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Opens a section of the module grid. */
    fun section(name: String) { ui.onNodeWithContentDescription("Menu").performClick(); click(name); ui.waitForIdle() }

    fun typePin(pin: String) = pin.forEach { ui.onNodeWithText("$it").performClick() }

    fun login(pin: String) {
        until { App.license != null }
        typePin(pin)
        ui.onNodeWithText("Masuk").performClick()
        until { App.user != null && !shows("Masukkan PIN") }
    }
}

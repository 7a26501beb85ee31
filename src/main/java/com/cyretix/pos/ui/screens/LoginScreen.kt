/*
 * Shows a digit keypad that builds a PIN in local state, looks that PIN up off the main thread,
 * and then either logs the matching user in or toggles their attendance. Keypad presses only
 * append a digit or drop the last one. Both action buttons stay disabled while the PIN is empty.
 * Every lookup goes through withUser, which empties the PIN before the lookup runs, so after a
 * refused PIN the user starts typing again from nothing.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.User
import com.cyretix.pos.license.Feature
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The PIN screen: a PIN lets its user in; staff also clock in and out here with their PIN. */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // Lookups launched here belong to this composition and are cancelled if the screen leaves it
    // before they finish.
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // shop is null until the load delivers a value, which is why the title below reads it through
    // orEmpty.
    val shop by load { App.repo.company().name }

    // Looks the typed PIN up and hands its user on; a PIN of nobody is refused.
    fun withUser(then: suspend (User) -> Unit) {
        // The PIN is copied before the field is cleared, so the coroutine looks up what was typed
        // even though the display empties at once.
        val typed = pin
        pin = ""
        scope.launch {
            // userByPin runs on the IO dispatcher; error and then run only after it returns.
            val u = withContext(Dispatchers.IO) { userByPin(typed) }
            // A successful lookup also clears any earlier error message.
            error = if (u == null) "PIN salah" else null
            if (u != null) then(u)
        }
    }

    Column(
        Modifier.fillMaxSize().background(C.bg).verticalScroll(rememberScrollState()).padding(24.dp),
        Arrangement.Center, Alignment.CenterHorizontally,
    ) {
        RyPosLogo(size = 64.dp)
        Spacer(Modifier.height(8.dp))
        Text(shop.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = C.ink)
        Text("Masukkan PIN", color = C.muted)
        // Only one dot per digit is drawn, or a dash when nothing is typed; the digits themselves
        // never appear.
        Text("●".repeat(pin.length).ifEmpty { "–" }, Modifier.padding(vertical = 10.dp),
            style = MaterialTheme.typography.headlineMedium, color = C.ink)
        error?.let { Text(it, color = C.red, fontWeight = FontWeight.Bold) }
        // Each string is one keypad row, and iterating it yields Chars, so the last row is a
        // backspace key ('<') followed by 0.
        listOf("123", "456", "789", "<0").forEach { keys ->
            Row(Modifier.padding(4.dp), Arrangement.spacedBy(12.dp)) {
                keys.forEach { k ->
                    Box(
                        Modifier.size(68.dp).clip(CircleShape).background(C.surface).clickable {
                            // Any key press hides the previous error, whether it adds a digit or
                            // deletes one.
                            error = null
                            // On an empty PIN, dropLast(1) yields the empty string again.
                            pin = if (k == '<') pin.dropLast(1) else pin + k
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (k == '<') Icon(Icons.AutoMirrored.Filled.Backspace, "Hapus", tint = C.ink)
                        else Text("$k", style = MaterialTheme.typography.headlineSmall, color = C.ink)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The attendance button only appears when the ATTENDANCE feature is on. It hands the
            // screen's scope to toggleAttendance together with the user that was found.
            if (App.has(Feature.ATTENDANCE)) GhostButton("Absen", icon = Icons.Filled.Schedule, enabled = pin.isNotEmpty()) { withUser { toggleAttendance(scope, it) } }
            Spacer(Modifier.width(4.dp))
            PrimaryButton("Masuk", icon = Icons.AutoMirrored.Filled.Login, enabled = pin.isNotEmpty()) {
                // App.login runs before onLoggedIn, so the user is set by the time navigation
                // happens.
                withUser { App.login(it); onLoggedIn() }
            }
        }
    }
}

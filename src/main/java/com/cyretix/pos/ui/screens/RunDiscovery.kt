package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Scan the LAN on a background thread, then publish results + stop spinner. */
internal suspend fun runDiscovery(
    found: MutableState<List<Pair<String, String>>>, searching: MutableState<Boolean>
) {
    val list = withContext(Dispatchers.IO) { discoverServers() }
    // Results are published before searching clears; discovery failures arrive as an empty list.
    found.value = list
    searching.value = false
}

package com.cyretix.pos.ui.screens

import com.cyretix.pos.net.RemoteSqlDb

/* Blocking discovery, run on the IO thread by runDiscovery. */
internal fun discoverServers(): List<Pair<String, String>> =
    try { RemoteSqlDb.discover() } catch (e: Throwable) { emptyList() }

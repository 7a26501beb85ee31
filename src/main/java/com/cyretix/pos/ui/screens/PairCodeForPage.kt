package com.cyretix.pos.ui.screens

import com.cyretix.pos.net.Net

/* Reads the current pairing code; blocking, so callers run it on the IO thread. */
internal fun pairCodeForPage(): String = Net.pairCode()

package com.cyretix.pos.ui.screens

import com.cyretix.pos.net.Net

// Reads the current pairing code for the server panel; blocking, so it is run
// on the IO thread.
internal fun pairCodeForPanel(): String = Net.pairCode()

package com.cyretix.pos.ui.screens

import com.cyretix.pos.net.Net

// Generates a new pairing code; blocking, so it is run on the IO thread.
internal fun newPairCodeForPanel(): String = Net.newPairCode()

package com.cyretix.pos.net

/** A Client currently connected to this Terminal. */
data class ClientInfo(val device: String, val name: String, val address: String, val since: Long, @Volatile var lastSeen: Long)

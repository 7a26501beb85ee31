/*
 * Holds how this device joins the LAN (mode, server host, port, PIN and server name) and stores it
 * under fixed keys in the private "rypos_net" SharedPreferences file.
 */
package com.cyretix.pos.net

import android.content.Context

data class NetConfig(
    val mode: NetMode,
    val host: String,
    val port: Int,
    val pin: String,
    val serverName: String,
) {
    companion object {
        private const val PREFS = "rypos_net"

        fun load(ctx: Context): NetConfig {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Missing keys fall back to STANDALONE, Protocol.PORT and empty strings. An unknown
            // stored mode name makes valueOf throw, and runCatching turns that into STANDALONE as
            // well.
            return NetConfig(
                mode = runCatching { NetMode.valueOf(p.getString("mode", NetMode.STANDALONE.name)!!) }
                    .getOrDefault(NetMode.STANDALONE),
                host = p.getString("host", "") ?: "",
                port = p.getInt("port", Protocol.PORT),
                pin = p.getString("pin", "") ?: "",
                serverName = p.getString("server_name", "") ?: "",
            )
        }

        fun save(ctx: Context, c: NetConfig) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("mode", c.mode.name)
                .putString("host", c.host)
                .putInt("port", c.port)
                .putString("pin", c.pin)
                .putString("server_name", c.serverName)
                .apply()
        }
    }
}

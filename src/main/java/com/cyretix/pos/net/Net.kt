/*
 * Gathers what the LAN server advertises: this device's IPv4 addresses, a pairing code kept in the
 * repo settings under "pair_code", and a ServerConfig built from the company name, that code and
 * the license state. The code is created on first use and reused until newPairCode replaces it.
 */
package com.cyretix.pos.net

import android.content.Context
import com.cyretix.pos.App
import com.cyretix.pos.license.Licensing
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections
import kotlin.random.asKotlinRandom

object Net {

    fun localAddresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
    }.getOrElse { emptyList() }

    fun pairCode(): String {
        val existing = App.repo.setting("pair_code")
        // A blank setting means no code exists yet, so one is generated and saved.
        return existing.ifBlank { newPairCode() }
    }

    fun newPairCode(): String {
        // Yields a six-digit code, since nextInt excludes the upper bound.
        val c = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
        App.repo.setSetting("pair_code", c)
        return c
    }

    fun serverConfig(ctx: Context): ServerConfig {
        val st = App.license ?: Licensing.check(ctx)
        return ServerConfig(App.repo.company().name, pairCode(), st.pkg.devices, st.pkg.label, st.usable, st.daysLeft, st.activated)
    }
}

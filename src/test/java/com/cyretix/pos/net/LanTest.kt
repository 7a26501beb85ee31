/*
 * Starts a LanServer on a free port over a local database wrapped in CountingSqlDb, whose version
 * counter the server reports, and connects RemoteSqlDb terminals to it over loopback. The server
 * reads its config through a lambda on each use, so reassigning cfg mid-test changes what later
 * connections see. Tests cover pairing by code, writes and a rolled-back transaction reaching the
 * server, and refusals for a full quota or an unusable licence.
 */
package com.cyretix.pos.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyretix.pos.data.AndroidSqlDb
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's LAN server over a real database, and a terminal that reaches it on loopback. */
@RunWith(RobolectricTestRunner::class)
class LanTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val local = CountingSqlDb(AndroidSqlDb.open(ctx))
    private var cfg = ServerConfig("Resto Uji", "246810", 3, "Pro", true, 7, false)
    /**
     * Port 0 lets the system pick a free port, which terminals read back from boundPort.
     */
    private val server = LanServer(local, { local.version.get() }, { cfg }).apply { start(0) }

    @After fun stop() = server.stop()

    private fun terminal(pin: String, device: String = "RYP-TERM-0001"): RemoteSqlDb {
        // The config is saved and loaded again, so the terminal connects with the values as
        // stored.
        NetConfig.save(ctx, NetConfig(NetMode.TERMINAL, "127.0.0.1", server.boundPort, pin, ""))
        val c = NetConfig.load(ctx)
        return RemoteSqlDb(c.host, c.port, c.pin, device, "Tablet")
    }

    private fun refused(db: RemoteSqlDb, why: String) {
        // Passes only when connect throws NetException with a message containing the expected
        // text.
        try { db.connect(); fail("connected") } catch (e: NetException) { assertTrue(e.message!!, e.message!!.contains(why)) }
    }

    @Test fun terminalPairsWithTheRightCodeAndWritesLandOnTheServer() {
        refused(terminal("111111"), "Kode pairing salah")

        val remote = terminal("246810")
        assertEquals("Resto Uji", remote.connect().name)
        assertEquals(listOf("RYP-TERM-0001"), server.connected.map { it.device })

        val before = local.version.get()
        val repo = Repo(remote)
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Pelayan")
        repo.addItem(id, repo.items(query = "Es Jeruk").first(), emptyList(), 2, "", null, "Pelayan")
        // Writes made through the terminal raise the server's version, which ping reports.
        assertTrue(remote.ping() > before)

        val onServer = Repo(local)
        // Two Es Jeruk at 12000 give the 24000 subtotal.
        assertEquals(24000, onServer.order(id)!!.subtotal)
        assertEquals(listOf("Es Jeruk" to 2), onServer.orderItems(id).map { it.name to it.qty })
        remote.close()
    }

    @Test fun aFailedTransactionOnTheTerminalIsRolledBackOnTheServer() {
        val remote = terminal("246810").apply { connect() }
        try {
            Repo(remote).db.transaction {
                Repo(remote).setSetting("name", "Ganti")
                // error throws IllegalStateException, aborting the transaction so the server keeps
                // the seeded name.
                error("batal")
            }
        } catch (_: IllegalStateException) {}
        assertEquals("Restoran Saya", Repo(local).setting("name"))
        remote.close()
    }

    @Test fun serverRefusesAnExpiredLicenceAndAFullQuota() {
        terminal("246810", "RYP-A").connect()
        terminal("246810", "RYP-B").connect()
        // With two terminals connected, a third device is refused.
        refused(terminal("246810", "RYP-C"), "Kuota paket Pro penuh")
        cfg = cfg.copy(usable = false)
        refused(terminal("246810", "RYP-D"), "Lisensi")
    }
}

/*
 * Runs a LAN database server. start binds a TCP listener whose accept thread spawns one thread per
 * socket, and a separate thread answers UDP discovery probes. Each connection must first send a
 * hello that passes the pairing code, license and device-quota checks. It is then registered in
 * the shared clients map, and its requests go to process, or to transaction for a tb block. stop
 * clears the volatile running flag and closes every socket, which unblocks the accept, receive and
 * read calls so the threads exit.
 */
package com.cyretix.pos.net

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.SqlDb
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Mode Server: menyajikan query/write DB lewat TCP (NDJSON) di port 47123.
 * Auto-discovery UDP: balas siaran RYPOS? di 47124.
 * Transaksi: "tb" membuka satu SQLite transaction, diakhiri "tc" (commit) atau "tr" (rollback).
 */
class LanServer(
    private val db: SqlDb,
    private val version: () -> Long,
    private val config: () -> ServerConfig,
    private val onClientsChanged: () -> Unit = {},
) {
    // Read by the accept, discovery and client threads, and cleared by stop() from another thread.
    @Volatile
    private var running = false
    private var server: ServerSocket? = null
    private var udp: DatagramSocket? = null
    // Keyed by socket so that each connection's finally block removes only its own entry; a new
    // hello from a device closes and drops that device's older sockets.
    private val clients = ConcurrentHashMap<Socket, ClientInfo>()

    // Snapshot ordered by the time each connection was registered.
    val connected: List<ClientInfo> get() = clients.values.sortedBy { it.since }
    // Stays -1 until start has bound a socket.
    val boundPort get() = server?.localPort ?: -1

    fun start(port: Int = Protocol.PORT) {
        if (running) return
        val s = ServerSocket()
        s.reuseAddress = true
        // A failed bind closes the socket and rethrows before running is set, so a later start can
        // retry.
        try { s.bind(InetSocketAddress(port)) } catch (e: Exception) { s.close(); throw e }
        running = true
        server = s
        thread(isDaemon = true, name = "rypos-accept") {
            while (running) {
                // accept throws once stop closes the socket; runCatching turns that into null,
                // which ends the loop.
                val sock = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "rypos-client") { handle(sock) }
            }
        }
        thread(isDaemon = true, name = "rypos-discovery") { discoveryLoop() }
    }

    fun stop() {
        running = false
        runCatching { server?.close() }
        runCatching { udp?.close() }
        clients.keys.forEach { runCatching { it.close() } }
        clients.clear()
    }

    private fun discoveryLoop() {
        val u = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress(Protocol.DISCOVERY_PORT))
            }
        }.getOrNull() ?: return
        udp = u
        val buf = ByteArray(256)
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            // Any receive error, including the one raised when stop closes udp, ends discovery.
            if (runCatching { u.receive(pkt) }.isFailure) return
            val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8).trim()
            // Only the exact probe text, after trimming, gets a JSON reply, sent back to the
            // sender's address and port.
            if (msg == "RYPOS?") {
                val resp = org.json.JSONObject()
                    .put("rypos", 1)
                    .put("name", config().name)
                    .put("port", Protocol.PORT)
                    .toString().toByteArray(Charsets.UTF_8)
                runCatching { u.send(DatagramPacket(resp, resp.size, pkt.address, pkt.port)) }
            }
        }
    }

    // Both reply builders stamp v from version() at the moment the reply is built.
    private fun ok() = org.json.JSONObject().put("ok", true).put("v", version())
    private fun fail(msg: String) = org.json.JSONObject().put("ok", false).put("err", msg).put("v", version())

    private fun handle(s: Socket) {
        s.tcpNoDelay = true
        // Reads block for at most 90 s; a timeout throws SocketTimeoutException, an IOException,
        // which closes the connection.
        s.soTimeout = 90_000
        val reader = s.getInputStream().bufferedReader(Charsets.UTF_8)
        val writer = s.getOutputStream().bufferedWriter(Charsets.UTF_8)
        try {
            val hello = Protocol.read(reader) ?: return
            if (hello.optString("op") != "hello") { Protocol.send(writer, fail("Butuh hello")); return }
            val cfg = config()
            val device = hello.optString("device").ifBlank { s.inetAddress.hostAddress ?: "?" }
            // Holds the distinct devices other than the one connecting, so a reconnecting device
            // is not counted against its own quota.
            val current = clients.values.filter { it.device != device }.map { it.device }.toSet()

            // Validasi pairing + kuota + lisensi terpusat di HP server.
            val reject = when {
                hello.optString("pin") != cfg.pairCode ->
                    "Kode pairing salah. Lihat kode di perangkat Server: Pengaturan › Jaringan perangkat."
                !cfg.usable -> "Lisensi RyPOS di perangkat Server sudah habis. Aktifkan lisensi di Server."
                // The +2 counts the server and the new device. With maxDevices 3 and one other
                // terminal connected, 1+2=3 passes; a second other terminal gives 4>3 and is
                // rejected.
                current.size + 2 > cfg.maxDevices ->
                    "Kuota paket ${cfg.pkg} penuh (${cfg.maxDevices} perangkat termasuk Server). " +
                        "Upgrade paket untuk menambah perangkat."
                else -> null
            }
            if (reject != null) {
                Protocol.send(writer, fail(reject))
                return
            }

            // Evicts older connections of the same device; their handler threads then fail reading
            // the closed socket and run their own cleanup.
            clients.entries.filter { it.value.device == device }.forEach {
                runCatching { it.key.close() }; clients.remove(it.key)
            }
            val now = System.currentTimeMillis()
            clients[s] = ClientInfo(device, hello.optString("name").take(40),
                s.inetAddress.hostAddress ?: "", now, now)
            onClientsChanged()
            Protocol.send(
                writer,
                ok().put("server", cfg.name).put("pkg", cfg.pkg)
                    .put("activated", cfg.activated).put("trialDaysLeft", cfg.trialDaysLeft)
                    .put("maxDevices", cfg.maxDevices),
            )

            while (running) {
                val req = Protocol.read(reader) ?: break
                // Every request, including tb, refreshes lastSeen.
                clients[s]?.lastSeen = System.currentTimeMillis()
                if (req.optString("op") == "tb") {
                    transaction(reader, writer)
                } else {
                    Protocol.send(writer, process(req))
                }
            }
        } catch (_: java.io.IOException) {
            // klien putus / timeout
        } finally {
            // Runs on every exit path, whether a rejected hello, end of stream, IOException or
            // eviction, so the map and the listener stay in step.
            clients.remove(s)
            runCatching { s.close() }
            onClientsChanged()
        }
    }

    // Runs the whole tb…tc/tr exchange inside one db.transaction call on this connection's thread.
    // ok acknowledges the begin, and each inner request gets process's reply. tc leaves the loop
    // normally, while tr throws Rollback out of the block; both endings answer ok after
    // db.transaction returns. A lost connection instead throws IOException through it.
    private fun transaction(reader: java.io.BufferedReader, writer: java.io.BufferedWriter) {
        try {
            db.transaction {
                Protocol.send(writer, ok())
                while (true) {
                    val r = Protocol.read(reader) ?: throw java.io.IOException("Terminal terputus di tengah transaksi")
                    when (r.optString("op")) {
                        "tc" -> break
                        "tr" -> throw Rollback()
                        "tb" -> Protocol.send(writer, ok()) // BT dalam BT: abaikan
                        else -> Protocol.send(writer, process(r))
                    }
                }
            }
            Protocol.send(writer, ok())
        } catch (_: Rollback) {
            Protocol.send(writer, ok())
        }
        // java.io.IOException dibiarkan naik ke handle() → koneksi ditutup
    }

    // Private marker used only to leave the db.transaction block on tr.
    private class Rollback : RuntimeException()

    // Any exception, such as a missing sql key or a name unknown to Conflict.valueOf, becomes a
    // fail reply carrying its message instead of closing the connection.
    private fun process(req: org.json.JSONObject): org.json.JSONObject = try {
        val args = Protocol.args(req.optJSONArray("args"))
        /**
         * q answers rows under r, i answers db.insert's result as id, u and d answer their call's
         * result as n, and x and ping answer a bare ok.
         */
        when (req.optString("op")) {
            "q" -> ok().put("r", Protocol.rows(db.query(req.getString("sql"), args)))
            "x" -> { db.exec(req.getString("sql"), args); ok() }
            "i" -> ok().put(
                "id", db.insert(
                    req.getString("t"), Protocol.vals(req.getJSONObject("vals")),
                    Conflict.valueOf(req.optString("c", "NONE")),
                ),
            )
            "u" -> ok().put(
                "n", db.update(
                    req.getString("t"), Protocol.vals(req.getJSONObject("vals")),
                    req.getString("w"), args,
                ),
            )
            "d" -> ok().put("n", db.delete(req.getString("t"), req.getString("w"), args))
            "ping" -> ok()
            else -> fail("Operasi tidak dikenal")
        }
    } catch (e: Exception) {
        fail(e.message ?: e::class.java.simpleName)
    }
}

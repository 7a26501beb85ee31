/*
 * RemoteSqlDb carries out every SqlDb operation on a server by sending one JSON request over a
 * persistent TCP socket and reading back one JSON reply. A single ReentrantLock guards the socket,
 * its reader and writer, and the transaction depth, so that connect, call and transaction run
 * their traffic one request at a time. call connects lazily on first use. Every reply passes
 * through rawCall, which records the server's data version and turns a reply that is not ok into a
 * NetException. The companion discover function finds servers on the LAN by UDP broadcast and
 * returns them as name-to-ip pairs.
 */
package com.cyretix.pos.net

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.Rows
import com.cyretix.pos.data.SqlDb
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * SqlDb di sisi CLIENT: semua operasi diteruskan ke SERVER via TCP.
 * Koneksi persisten + auto-reconnect sekali.
 * [version] = versi data server terakhir yang dilihat.
 */
class RemoteSqlDb(
    val host: String,
    val port: Int,
    private val pin: String,
    private val device: String,
    private val deviceName: String,
) : SqlDb {

    /**
     * info is set only after a successful hello handshake, and online is cleared by any connection
     * failure.
     */
    @Volatile var info: ServerInfo? = null
        private set
    @Volatile var online = false
        private set
    /**
     * This stays at -1 until a reply carries "v".
     */
    val version = AtomicLong(-1L)

    private val lock = ReentrantLock()
    /**
     * txDepth counts nested transaction levels and is read only while the lock is held. call
     * checks it to decide whether a reconnect is allowed.
     */
    private var txDepth = 0

    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: BufferedWriter? = null

    /** Buka koneksi + handshake PIN. Lempar NetException kalau gagal. */
    fun connect(): ServerInfo {
        lock.withLock {
            // Any previous socket is dropped first, so a reconnect never mixes streams from two
            // connections.
            closeSocket()
            val s = try {
                Socket().apply {
                    // The connect timeout is 4000 ms. A reply that takes longer than 20 s raises
                    // SocketTimeoutException, which is an IOException, so call treats it as a
                    // dropped link.
                    connect(InetSocketAddress(host, this@RemoteSqlDb.port), 4000)
                    soTimeout = 20_000
                    tcpNoDelay = true
                }
            } catch (e: IOException) {
                online = false
                throw NetException("Server $host tidak bisa dihubungi (${e.message}). " +
                    "Pastikan perangkat Server menyala dan satu WiFi.")
            }
            socket = s
            reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            writer = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
            // The socket is stored before the hello so that rawCall can use its streams. If the
            // handshake fails, for example when the server rejects the pin, the socket is closed
            // again and the error propagates.
            val resp = try {
                rawCall(JSONObject().put("op", "hello").put("pin", pin)
                    .put("device", device).put("name", deviceName))
            } catch (e: Exception) { online = false; closeSocket(); throw e }
            val info = ServerInfo(
                name = resp.optString("server"),
                pkg = resp.optString("pkg"),
                activated = resp.optBoolean("activated"),
                trialDaysLeft = resp.optInt("trialDaysLeft"),
                maxDevices = resp.optInt("maxDevices")
            )
            this.info = info
            online = true
            return info
        }
    }

    /**
     * Nulling the streams makes the next rawCall throw "not connected" as an IOException, which
     * sends call down its reconnect path.
     */
    private fun closeSocket() {
        runCatching { socket?.close() }
        socket = null; reader = null; writer = null
    }

    private fun rawCall(req: JSONObject): JSONObject {
        val w = writer ?: throw IOException("Belum tersambung")
        val r = reader ?: throw IOException("Belum tersambung")
        Protocol.send(w, req)
        // A null read means the peer closed the socket, and it is reported as an IOException so
        // that reconnect logic applies.
        val resp = Protocol.read(r) ?: throw IOException("Server menutup koneksi")
        // The version is recorded before the ok check, so even a rejected request updates it.
        if (resp.has("v")) version.set(resp.getLong("v"))
        if (!resp.optBoolean("ok")) throw NetException(resp.optString("err", "Server menolak permintaan"))
        return resp
    }

    /** Panggilan ter-lock dengan auto-reconnect satu kali bila koneksi putus
     *  DI LUAR transaksi. Di dalam transaksi tidak ada reconnect. */
    private fun call(req: JSONObject): JSONObject {
        // The lock is reentrant, so the nested lock taken in connect and the outer one held by
        // transaction do not deadlock.
        lock.withLock {
            try {
                if (socket == null) connect()
                return rawCall(req)
            } catch (e: NetException) {
                // Server-side rejections are rethrown unchanged, so only transport failures reach
                // the reconnect branch.
                throw e                       // error dari server
            } catch (e: IOException) {
                online = false
                closeSocket()
                // The server-side transaction dies with the socket, so replaying the request on a
                // new connection would run it outside that transaction.
                if (txDepth > 0) throw NetException("Koneksi ke server terputus. " +
                    "Transaksi dibatalkan, coba lagi.")
                // reconnect sekali lalu ulangi
                return try {
                    // There is only one retry. A second IOException becomes a NetException, while
                    // a NetException from connect propagates as it is.
                    connect(); rawCall(req)
                } catch (e2: IOException) {
                    throw NetException("Koneksi ke server terputus (${e2.message}).")
                }
            }
        }
    }

    // ---------- ping ----------
    /** Cek koneksi + kembalikan versi data server saat ini. */
    fun ping(): Long {
        // The reply passes through rawCall, which refreshes version.
        call(JSONObject().put("op", "ping"))
        return version.get()
    }

    // ---------- SqlDb ----------
    override fun query(sql: String, args: Array<Any?>): Rows {
        val resp = call(JSONObject().put("op", "q").put("sql", sql)
            .put("args", Protocol.args(args)))
        return Protocol.rows(resp.getJSONObject("r"))
    }

    override fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict): Long {
        val resp = call(JSONObject().put("op", "i").put("t", table)
            .put("vals", Protocol.vals(values)).put("c", conflict.name))
        return resp.getLong("id")
    }

    override fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int {
        val resp = call(JSONObject().put("op", "u").put("t", table)
            .put("vals", Protocol.vals(values)).put("w", where)
            .put("args", Protocol.args(args)))
        return resp.getInt("n")
    }

    override fun delete(table: String, where: String, args: Array<Any?>): Int {
        val resp = call(JSONObject().put("op", "d").put("t", table).put("w", where)
            .put("args", Protocol.args(args)))
        return resp.getInt("n")
    }

    override fun exec(sql: String, args: Array<Any?>) {
        call(JSONObject().put("op", "x").put("sql", sql).put("args", Protocol.args(args)))
    }

    // Transaksi di sisi CLIENT: kirim tb/tc/tr ke server. Transaksi bersarang
    // digabung jadi satu: hanya level terluar yang mengirim tb/tc/tr.
    override fun <T> transaction(block: () -> T): T = lock.withLock {
        // Example: an outer transaction sends tb and moves the depth from 0 to 1. An inner
        // transaction sees depth 1, sends nothing, and moves it to 2 and back to 1. The outer
        // transaction then sends tc and moves the depth to 0.
        val outermost = txDepth == 0
        if (outermost) call(JSONObject().put("op", "tb"))
        txDepth++
        var decremented = false
        try {
            val result = block()
            // Commit while still inside, so a dropped connection is not retried outside the transaction.
            if (outermost) call(JSONObject().put("op", "tc"))
            txDepth--
            decremented = true
            return result
        } catch (e: Throwable) {
            // If tc itself fails, the depth has not yet been decremented, so it is decremented
            // here exactly once.
            if (!decremented) txDepth--
            if (outermost) runCatching { rawCall(JSONObject().put("op", "tr")) }
            throw e
        }
    }

    override fun close() { lock.withLock { closeSocket() } }

    companion object {
        /** Temukan server di LAN lewat broadcast UDP. */
        fun discover(timeoutMs: Int = 1500): List<Pair<String, String>> {
            // Keying by ip collapses repeated replies from one server into a single entry, kept in
            // the order of its first reply.
            val found = linkedMapOf<String, String>()       // ip -> nama
            DatagramSocket().use { sock ->
                sock.broadcast = true
                // The short receive timeout lets the loop recheck the deadline about every 300 ms.
                sock.soTimeout = 300
                val msg = "RYPOS?".toByteArray()
                // The global broadcast address is always tried. The broadcast addresses of every
                // interface that is up and not loopback are added to it, and errors while listing
                // interfaces are ignored.
                val targets = mutableSetOf(InetAddress.getByName("255.255.255.255"))
                runCatching {
                    for (itf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (!itf.isUp || itf.isLoopback) continue
                        for (ia in itf.interfaceAddresses) ia.broadcast?.let { targets.add(it) }
                    }
                }
                for (t in targets) {
                    runCatching {
                        sock.send(DatagramPacket(msg, msg.size, t, Protocol.DISCOVERY_PORT))
                    }
                }
                val end = System.currentTimeMillis() + timeoutMs
                val buf = ByteArray(512)
                while (System.currentTimeMillis() < end) {
                    val pkt = DatagramPacket(buf, buf.size)
                    // A timeout only loops back to check the deadline. Any other socket error ends
                    // discovery early.
                    try { sock.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                    catch (_: IOException) { break }
                    runCatching {
                        // Replies that are not JSON or that lack "rypos" are skipped. A missing
                        // name defaults to "RyPOS".
                        val j = JSONObject(String(pkt.data, 0, pkt.length))
                        if (j.has("rypos")) {
                            pkt.address.hostAddress?.let { found[it] = j.optString("name", "RyPOS") }
                        }
                    }
                }
            }
            // The map entries are swapped into (name, ip) pairs.
            return found.map { (ip, name) -> name to ip }
        }
    }
}

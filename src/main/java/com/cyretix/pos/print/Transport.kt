/*
 * Delivers a finished byte array to a printer over a LAN socket or Bluetooth RFCOMM, and lists
 * paired Bluetooth devices. A permission check gates both listing and Bluetooth sending. send runs
 * blocking I/O on the IO dispatcher, opening a new connection per call, writing and flushing all
 * data, pausing, then closing via use. Failures reach the caller as exceptions; error() throws
 * IllegalStateException.
 */
package com.cyretix.pos.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterConn
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Transport {
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31; below that the check always
     * passes.
     */
    fun hasBtPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Daftar perangkat BT yang sudah di-pair (nama, alamat). Butuh izin. */
    @SuppressLint("MissingPermission")
    fun pairedDevices(ctx: Context): List<Pair<String, String>> {
        if (!hasBtPermission(ctx)) return emptyList()
        val adapter = (ctx.getSystemService(BluetoothManager::class.java))?.adapter ?: return emptyList()
        // Devices without a name are shown by address; any exception yields an empty list.
        return runCatching { adapter.bondedDevices.map { (it.name ?: it.address) to it.address } }
            .getOrDefault(emptyList())
    }

    @SuppressLint("MissingPermission")
    suspend fun send(ctx: Context, p: Printer, data: ByteArray) = withContext(Dispatchers.IO) {
        // Any connection value other than the two handled branches throws.
        when (p.conn) {
            PrinterConn.LAN -> {
                Socket().use { s ->
                    s.connect(InetSocketAddress(p.address.trim(), p.port), 4000)
                    s.soTimeout = 5000
                    val o = s.getOutputStream()
                    o.write(data); o.flush()
                    // Keeps the connection open briefly after flushing, before use closes it.
                    Thread.sleep(200)
                }
            }
            "BLUETOOTH" -> {
                if (!hasBtPermission(ctx)) error("Izin Bluetooth belum diberikan")
                val adapter = (ctx.getSystemService(BluetoothManager::class.java))?.adapter
                    ?: error("Perangkat tidak punya Bluetooth")
                if (!adapter.isEnabled) error("Bluetooth mati")
                // getRemoteDevice accepts only upper-case colon-separated addresses, so input is
                // trimmed and upper-cased.
                val dev = adapter.getRemoteDevice(p.address.trim().uppercase())
                dev.createRfcommSocketToServiceRecord(SPP).use { sock ->
                    sock.connect()
                    val o = sock.outputStream
                    o.write(data); o.flush()
                    // The pause grows with payload size; for example, 2000 bytes wait 400 + 100 =
                    // 500 ms.
                    Thread.sleep(400 + data.size / 20L)
                }
            }
            else -> error("Koneksi tidak dikenal: ${p.conn}")
        }
    }
}

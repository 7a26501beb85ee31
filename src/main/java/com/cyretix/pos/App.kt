package com.cyretix.pos

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cyretix.pos.data.AndroidSqlDb
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.SqlDb
import com.cyretix.pos.data.User
import com.cyretix.pos.license.Feature
import com.cyretix.pos.license.License
import com.cyretix.pos.license.Licensing
import com.cyretix.pos.net.ClientInfo
import com.cyretix.pos.net.CountingSqlDb
import com.cyretix.pos.net.LanServer
import com.cyretix.pos.net.LanService
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.net.RemoteSqlDb
import com.cyretix.pos.util.Backup
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Akses kaunter + auth + refresh data global. */
object App {
    lateinit var repo: Repo
        private set
    lateinit var appContext: Context
        private set
    var user: User? by mutableStateOf(null)
    var license: License.Status? by mutableStateOf(null)
    var licenseOpen by mutableStateOf(false)
    var perms by mutableStateOf<Set<Perm>>(emptySet())
    var tick by mutableIntStateOf(0)
        private set
    val snackbar = SnackbarHostState()
    var deviceCode = ""
        private set

    /** true = ciri dibenarkan lesen; true juga ketika status lesen belum diketahui,
     *  supaya skrin tak pernah terkunci secara tersalah. */
    fun has(f: Feature): Boolean = license?.has(f) ?: true

    // ── rangkaian kedai LAN ──
    var netMode: NetMode = NetMode.STANDALONE
        private set
    /** local DB bila mod Server — diintip oleh LanServer tanpa mengganggu kontrak [SqlDb] Repo */
    private var local: CountingSqlDb? = null
    var remote: RemoteSqlDb? = null
        private set
    private var server: LanServer? = null

    /** true = terminal berjaya sambung ke server (kaunter rangkaian sahaja) */
    var netOnline by mutableStateOf(true)
    var netError: String? by mutableStateOf(null)
    /** true = pelayan LAN sedang berjalan (mod Server) */
    var serverRunning by mutableStateOf(false)
        private set
    /** senarai terminal yang bersambung ke server ini */
    var serverClients: List<ClientInfo> by mutableStateOf(emptyList())

    fun init(ctx: Context) {
        // A second call keeps the first context, mode and repo; changing mode goes through
        // switchMode.
        if (::repo.isInitialized) return
        appContext = ctx.applicationContext
        deviceCode = Licensing.deviceCode(appContext)
        val cfg = NetConfig.load(appContext)
        netMode = cfg.mode
        val db: SqlDb = if (cfg.mode == NetMode.TERMINAL) {
            RemoteSqlDb(cfg.host, cfg.port, cfg.pin, deviceCode, Build.MODEL ?: "Terminal").also { remote = it }
        } else {
            // tick ikut perubahan DATA walau dari terminal jauh (versi DB berubah)
            CountingSqlDb(AndroidSqlDb.open(appContext)) { bumpSoon() }.also { local = it }
        }
        repo = Repo(db)
        repo.deviceCode = deviceCode
        if (cfg.mode == NetMode.TERMINAL) startTerminalSync()
    }

    // handler main thread — [bumpSoon] dari thread belakang dihantar ke sini
    private val main = Handler(Looper.getMainLooper())
    private val bumpPending = AtomicBoolean(false)

    /** Gabung banyak panggilan berdekatan (dalam 300 ms) kepada satu [bump]. */
    fun bumpSoon() {
        if (bumpPending.compareAndSet(false, true))
            // Only the call that flips the flag posts; later calls within 300 ms are dropped. The
            // flag clears before bump(), so a call made during bump() schedules a fresh one.
            main.postDelayed({ bumpPending.set(false); bump() }, 300)
    }

    private fun startTerminalSync() {
        val r = remote ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Starts at -1 so the first ping refreshes unless the server reports version -1.
            var last = -1L
            while (true) {
                try {
                    val v = r.ping()
                    if (v != last) {
                        last = v
                        main.post { bump() }             // versi DB berubah → refresh
                    }
                    // Online state is re-posted after every successful ping, even when the version
                    // is unchanged, so recovery after a failure shows within one cycle.
                    main.post { netOnline = true; netError = null }
                } catch (e: Exception) {
                    main.post { netOnline = false; netError = e.message }
                }
                // The loop never exits; after a failure it waits the same 2 s and retries.
                delay(2000)
            }
        }
    }

    /** Buka server LAN ikut config server sedia ada. Selamat dipanggil berulang. */
    fun startServer(ctx: Context) {
        val db = local ?: return
        // server is assigned only after start() succeeds, so a failed start can be retried.
        if (server != null) return
        val s = LanServer(db, { db.version.get() }, { Net.serverConfig(ctx) }, {
            // Reads the field, not s; a callback arriving before assignment publishes an empty
            // list.
            main.post { serverClients = server?.connected ?: emptyList() }
        })
        try { s.start(); server = s; serverRunning = true }
        catch (e: Throwable) { netError = "Server gagal dibuka: ${e.message}" }
    }

    /**
     * Safe when no server is running.
     */
    fun stopServer() { server?.stop(); server = null; serverRunning = false; serverClients = emptyList() }

    /** Untuk ujian — buka semula repo pada DB tempatan. */
    fun resetForTest(ctx: Context) {
        // repo yang lama mesti ditutup dahulu
        if (::repo.isInitialized) repo.close()
        appContext = ctx.applicationContext
        repo = Repo(AndroidSqlDb.open(appContext))
    }

    /** Tukar mod rangkaian: simpan config, hentikan LanService bila bukan lagi mod server,
     *  lalu lancar semula proses supaya repo baharu digunakan. */
    fun switchMode(ctx: Context, cfg: NetConfig) {
        // Config must be saved before the restart so the new process reads it in init().
        NetConfig.save(ctx, cfg)
        if (cfg.mode != NetMode.SERVER) LanService.stop(ctx)
        Backup.restart(ctx)
    }

    fun bump() { tick++ }

    fun login(u: User) { user = u; perms = repo.perms(u.role) }
    fun logout() { user = null; perms = emptySet() }
    fun can(p: Perm) = p in perms
    val staff get() = user?.name ?: ""

    /**
     * Dismissing first stops the new message queueing behind the current one.
     */
    fun toast(scope: CoroutineScope, msg: String) { scope.launch { snackbar.currentSnackbarData?.dismiss(); snackbar.showSnackbar(msg) } }

    /** Laksana SQL off main thread, auto-refresh UI lepas tu + maklum balas. */
    fun io(scope: CoroutineScope, ok: String? = null, block: suspend () -> Unit) {
        scope.launch {
            val err = runCatching { withContext(Dispatchers.IO) { block() } }.exceptionOrNull()
            // Runs on failure too, so a partly applied write still refreshes the UI.
            bump()
            if (err != null) toast(scope, "Gagal: ${err.message ?: err.javaClass.simpleName}")
            else if (ok != null) toast(scope, ok)
        }
    }
}

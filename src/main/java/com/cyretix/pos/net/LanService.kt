package com.cyretix.pos.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import com.cyretix.pos.App
import com.cyretix.pos.MainActivity

/**
 * Foreground service that runs the LAN server and holds a Wi-Fi lock while serving.
 */
class LanService : Service() {
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Server RyPOS", NotificationManager.IMPORTANCE_LOW))
        val launch = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notif = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("Server RyPOS aktif")
            .setContentText("HP pelayan & tablet dapur bisa tersambung lewat WiFi")
            .setContentIntent(launch)
            .setOngoing(true)
            .build()
        // From API 34 startForeground must be given a service type, so the special-use type is
        // passed there; older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notif)

        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Not reference-counted, so the single release() in onDestroy frees the lock however often
        // acquire() was called.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "rypos:server").apply {
            setReferenceCounted(false); acquire()
        }
        // The server starts only after the service is in the foreground and the Wi-Fi lock is
        // held.
        // After a restart by the system the activity has not run App.init.
        App.init(applicationContext)
        App.startServer(applicationContext)
    }

    // STICKY so the system restarts the service if it is killed.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        App.stopServer()
        // A failing release is swallowed so super.onDestroy still runs.
        runCatching { wifiLock?.release() }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "rypos_server"

        fun start(ctx: Context) {
            // After startForegroundService the service must call startForeground promptly, which
            // onCreate does.
            ctx.startForegroundService(Intent(ctx, LanService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, LanService::class.java))
        }
    }
}

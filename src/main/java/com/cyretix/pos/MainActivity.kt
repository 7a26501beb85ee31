/*
 * Sets up the app's single activity by colouring both system bars in the brand colour and
 * initialising App. It then acts on App.netMode: non-terminal devices start a daily background
 * backup, server devices also start the LAN service, and the Compose UI is shown last.
 */
package com.cyretix.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.cyretix.pos.net.LanService
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.util.Backup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status bar berwarna brand
        val brand = android.graphics.Color.parseColor("#303F9F")
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(brand),
            navigationBarStyle = SystemBarStyle.dark(brand)
        )
        // App.netMode is read only after this call, so the mode checks below depend on this order.
        App.init(this)
        // Auto-backup harian di background (tidak blocking, error diabaikan)
        if (App.netMode != NetMode.TERMINAL) {
            // The scope is not tied to the activity lifecycle, and runCatching discards any backup
            // failure so it never reaches the UI.
            CoroutineScope(Dispatchers.IO).launch { runCatching { Backup.autoDaily(this@MainActivity) } }
        }
        // Only SERVER mode starts the LAN service; TERMINAL mode skips both this and the backup.
        if (App.netMode == NetMode.SERVER) LanService.start(this)
        setContent { MainActivityContent() }
    }
}

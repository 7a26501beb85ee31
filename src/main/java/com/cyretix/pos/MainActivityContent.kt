/*
 * Shows a license check first and only then opens the POS screens. A LaunchedEffect runs the check
 * on the IO dispatcher: in TERMINAL mode it calls terminalStatus(), otherwise Licensing.check. It
 * stores the result in App.license, and the composable reads that value to choose one of three
 * views. These are a blank or offline screen while no license is set, a locked license screen when
 * the license is not usable, and otherwise a navigation graph running from login to home, order
 * and payment. The shared App object carries this state between them, and bumping terminalRetry
 * makes the check run again.
 */
package com.cyretix.pos

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cyretix.pos.license.Feature
import com.cyretix.pos.license.Licensing
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.ui.BataTheme
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.screens.LicenseScreen
import com.cyretix.pos.ui.screens.LoginScreen
import com.cyretix.pos.ui.screens.OrderScreen
import com.cyretix.pos.ui.screens.PaymentScreen
import com.cyretix.pos.ui.screens.Shell
import com.cyretix.pos.ui.screens.exportBackupJob
import com.cyretix.pos.util.Backup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Content of [MainActivity]. */
@Composable
fun MainActivityContent() {
    // The theme wraps the whole tree, so every screen below, including the license and offline
    // views, gets the same colours and typography.
    BataTheme { AppContent() }
}

@Composable
private fun AppContent() {
    val app = App
    val ctx = LocalContext.current
    // Verifikasi lisensi; diulang setiap kali terminalRetry berubah.
    // Di mode TERMINAL, status lisensi diambil dari terminalStatus();
    // kegagalan terminal = layar "offline"+retry.
    var terminalRetry by remember { mutableIntStateOf(0) }
    // The failed check's message, kept apart from netError, which the ping loop clears.
    var offline by remember { mutableStateOf<String?>(null) }
    // Keyed on terminalRetry, the effect runs on first composition and again each time the counter
    // is incremented. Changing the key cancels any run still in progress before starting a new
    // one.
    LaunchedEffect(terminalRetry) {
        app.license = withContext(Dispatchers.IO) {
            if (app.netMode == NetMode.TERMINAL) {
                // Any failure of the terminal call is caught and stored in netError and offline,
                // and the license stays null, so the offline screen is shown instead of a crash.
                try { terminalStatus() } catch (t: Throwable) { app.netError = t.message; offline = t.message; null }
            } else {
                // Any mode other than TERMINAL validates the license locally through
                // Licensing.check.
                Licensing.check(ctx)
            }
        }
        // The promo flag is only synced when a license came back; a null result leaves the
        // repository's previous value untouched.
        app.license?.let { app.repo.promoEnabled = it.has(Feature.PROMO) }
    }
    // This repeats the sync on each recomposition, so the flag also follows a license set outside
    // the effect, such as by onValidate after activation.
    app.license?.let { app.repo.promoEnabled = it.has(Feature.PROMO) }

    // The local copy lets the compiler smart-cast it to non-null after the check below. That is
    // not possible on a property of another object.
    val license = app.license

    // export backup — juga dipakai layar "perlu aktivasi"
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        if (uri != null) CoroutineScope(Dispatchers.Main).launch {
            // The scope is not tied to the composition, so the export keeps running after this
            // screen leaves. Its result, success or failure, shows in the snackbar.
            exportBackupJob(this, ctx, uri)
        }
    }

    // Both license screens share this callback. On success it re-reads the license with
    // Licensing.check on the calling thread and returns the activation result to the screen.
    val onValidate = { code: String ->
        val ok = Licensing.activate(ctx, code)
        if (ok) app.license = Licensing.check(ctx)
        ok
    }

    // Lisensi belum dicek → tahan UI.
    if (license == null) {
        // A null license means either the check has not finished or the terminal call failed. The
        // offline view appears only for TERMINAL mode with a stored message; every other case gets
        // a plain background placeholder.
        when {
            // Mode-terminal & gagal verifikasi → layar offline.
            app.netMode == NetMode.TERMINAL && offline != null -> Box(
                Modifier
                    .fillMaxSize()
                    .background(C.bg)
                    .safeDrawingPadding(),
            ) {
                // Retry clears both messages before bumping the counter, so the blank placeholder
                // replaces the offline view while the new check runs. Standalone passes a copy of
                // the saved network config with mode set to STANDALONE.
                TerminalOffline(
                    msg = offline!!,
                    onRetry = { app.netError = null; offline = null; terminalRetry++ },
                    onStandalone = { app.switchMode(ctx, NetConfig.load(ctx).copy(mode = NetMode.STANDALONE)) },
                )
            }
            else -> Box(Modifier.fillMaxSize().background(C.bg))
        }
        // Returning here keeps the navigation graph from composing until a license exists.
        return
    }

    // An unusable license shows only the locked license screen. Its onContinue does nothing, so
    // the user can only activate or export a backup.
    if (!license.usable) {
        // belum aktif: tampilkan layar lisensi saja
        Box(Modifier.fillMaxSize().background(C.bg).safeDrawingPadding()) {
            LicenseScreen(license, locked = true, onActivate = onValidate,
                onContinue = {}, onBackup = { exportLauncher.launch(Backup.suggestedName()) })
            // This host is needed here because backup export reports its result through the
            // snackbar, even on the locked screen.
            SnackbarHost(app.snackbar, Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }
        return
    }

    // Latar luar tepi ke tepi; konten di dalam safeDrawingPadding.
    Box(Modifier.fillMaxSize().background(Color(0xFF303F9F))) {
        Box(Modifier.fillMaxSize().safeDrawingPadding().background(C.bg)) {
            val navController = rememberNavController()
            NavHost(navController = navController, startDestination = "login") {
                composable("login") {
                    // Popping login inclusively means pressing back from home does not return to
                    // the login screen.
                    LoginScreen(onLoggedIn = {
                        navController.navigate("home") { popUpTo("login") { inclusive = true } }
                    })
                }
                composable("home") {
                    Shell(
                        openOrder = { id -> navController.navigate("order/$id") },
                        openPay = { id -> navController.navigate("pay/$id") },
                        logout = {
                            app.logout()
                            navController.navigate("login") { popUpTo(0) }
                        },
                    )
                }
                // The id segment is parsed as a Long, so "order/42" yields 42. The !! relies on
                // this declared argument always being present.
                composable("order/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
                    val id = e.arguments!!.getLong("id")
                    // onJoined opens the new order and pops back to home, so back from it skips
                    // the order it was joined from.
                    OrderScreen(id, onBack = { navController.popBackStack() },
                        onPayment = { nId -> navController.navigate("pay/$nId") },
                        onJoined = { nId -> navController.navigate("order/$nId") { popUpTo("home") } })
                }
                composable("pay/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
                    val id = e.arguments!!.getLong("id")
                    // onDone pops to home without removing it, which discards both the order and
                    // payment entries above it.
                    PaymentScreen(id, onBack = { navController.popBackStack() },
                        onDone = { navController.popBackStack("home", false) })
                }
            }

            // peringatan terputus dari server (mode terminal)
            if (app.netMode == NetMode.TERMINAL && !app.netOnline) {
                // Drawn after the NavHost, the banner overlays the top of whatever route is
                // showing.
                Box(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().background(C.red).padding(8.dp),
                ) { Text("Terputus dari server · mencoba menyambung ulang…",
                    Modifier.align(Alignment.Center), color = Color.White) }
            }
            // The unlocked license screen overlays the current route, and continuing clears
            // licenseOpen to close it.
            if (app.licenseOpen) {
                LicenseScreen(license, locked = false, onActivate = onValidate,
                    onContinue = { app.licenseOpen = false })
            }

            // Placed last in the box, the snackbar draws above the navigation content, the banner
            // and the license overlay.
            SnackbarHost(app.snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                snackbar = { data -> Snackbar(data, containerColor = C.dark, contentColor = Color.White,
                    actionColor = C.yellow) })
        }
    }
}

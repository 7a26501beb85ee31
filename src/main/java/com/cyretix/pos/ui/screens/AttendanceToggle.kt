/*
 * Records the user's attendance off the main thread, then calls App.bump and shows a clock-in or
 * clock-out toast.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleAttendance(scope: CoroutineScope, u: User) {
    // inNow's Boolean chooses MASUK when true and KELUAR when false.
    val isIn = withContext(Dispatchers.IO) { inNow(u) }
    App.bump()
    App.toast(scope, "${u.name} absen ${if (isIn) "MASUK" else "KELUAR"}")
}

/*
 * Validates a user edit and saves it: the PIN lookup and the save run on Dispatchers.IO, and the
 * save happens only when the PIN is unused by others and at least one active owner remains.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.App
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** User page action: save user after PIN and owner-active validation. */
suspend fun saveUserValidated(
    scope: CoroutineScope,
    editing: User,
    pin: MutableState<String>,
    users: State<List<User>?>,
    err: MutableState<String>,
    name: MutableState<String>,
    role: MutableState<Role>,
    hourlyPay: MutableState<Long>,
    active: MutableState<Boolean>,
    editingState: MutableState<User?>,
) {
    val taken = withContext(Dispatchers.IO) { isPinTaken(editing, pin) }
    // While users is null no other active owner is counted, so the edit passes only if it keeps
    // this user an active owner.
    val others = users.value
    // Is there any other active owner besides the user being edited?
    val hasActiveOwner = others?.any { it.role == Role.OWNER && it.active && it.id != editing.id } == true
    when {
        taken -> err.value = "PIN sudah dipakai user lain"
        // For example, demoting or deactivating the only active owner is refused.
        !hasActiveOwner && (role.value != Role.OWNER || !active.value) ->
            err.value = "Harus ada minimal 1 Owner aktif"
        else -> {
            withContext(Dispatchers.IO) { saveUser(editing, name, pin, role, hourlyPay, active) }
            App.bump()
            App.toast(scope, "User disimpan")
            editingState.value = null
        }
    }
}

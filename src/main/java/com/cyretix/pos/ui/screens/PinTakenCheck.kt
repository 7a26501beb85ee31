package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.User

/** User page action: check whether the PIN is already used by another user. */
fun isPinTaken(editing: User, pin: MutableState<String>): Boolean =
    App.repo.pinTaken(pin.value, editing.id)

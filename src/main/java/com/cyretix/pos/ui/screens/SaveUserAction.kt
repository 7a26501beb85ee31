package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.User

/** User page action: save one persisted user. */
fun saveUser(editing: User, name: MutableState<String>, pin: MutableState<String>, role: MutableState<Role>, hourlyPay: MutableState<Long>, active: MutableState<Boolean>): Long =
    App.repo.saveUser(
        editing.copy(
            name=name.value.trim(),
            pin=pin.value,
            role=role.value,
            hourlyPay=hourlyPay.value,
            active=active.value,
        )
    )

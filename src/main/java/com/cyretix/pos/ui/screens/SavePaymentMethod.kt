/*
 * Saves a copy of the payment method with the trimmed name, type and flags from screen state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.cyretix.pos.App
import com.cyretix.pos.data.PaymentMethod

/**
 * Sort text that is not an integer, such as empty text, is saved as 0.
 */
internal suspend fun savePaymentMethod(method: PaymentMethod, name: MutableState<String>, type: MutableIntState, drawer: MutableState<Boolean>, active: MutableState<Boolean>, sortOrder: MutableState<String>) = App.repo.savePaymentMethod(method.copy(name = name.value.trim(), type = type.intValue, openDrawer = drawer.value, active = active.value, sort = sortOrder.value.toIntOrNull() ?: 0))

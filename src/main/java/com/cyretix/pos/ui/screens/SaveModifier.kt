/*
 * Saves a copy of the modifier with the trimmed name and the price read from screen state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState

import com.cyretix.pos.App
import com.cyretix.pos.data.Modifier

internal suspend fun saveModifier(modifier: Modifier, name: MutableState<String>, price: MutableState<Long>) = App.repo.saveModifier(modifier.copy(name = name.value.trim(), price = price.value))

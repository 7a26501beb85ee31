package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Category

/**
 * Name is trimmed and colour stored as entered. Sort text that is not an integer, such as "" or
 * "abc", is saved as 0.
 */
fun saveCategory(
    c: Category,
    nameDelegate: MutableState<String>,
    colorDelegate: MutableState<String>,
    sortDelegate: MutableState<String>,
    printerDelegate: MutableState<Long?>,
    activeDelegate: MutableState<Boolean>,
) = App.repo.saveCategory(
    c.copy(
        name = nameDelegate.value.trim(),
        color = colorDelegate.value,
        sort = sortDelegate.value.toIntOrNull() ?: 0,
        printerId = printerDelegate.value,
        active = activeDelegate.value,
    )
)

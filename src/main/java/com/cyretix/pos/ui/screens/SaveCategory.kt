/*
 * Copies edited form state onto a Category and hands it to App.repo.saveCategory.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Category

/**
 * The name is trimmed, and sort text that is not an integer, such as "3a", becomes 0.
 */
fun saveCategory(
    c: Category,
    name: MutableState<String>,
    color: MutableState<String>,
    sort: MutableState<String>,
    printer: MutableState<Long?>,
    active: MutableState<Boolean>,
) = App.repo.saveCategory(
    c.copy(
        name = name.value.trim(),
        color = color.value,
        sort = sort.value.toIntOrNull() ?: 0,
        printerId = printer.value,
        active = active.value,
    )
)

/*
 * Deletes an expense by id by delegating to App.repo.deleteExpense.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal suspend fun deleteExpense(id: Long) {
    App.repo.deleteExpense(id)
}

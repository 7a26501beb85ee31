/*
 * Removes an expense category from App.repo by its raw id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

fun deleteExpenseCategory(id: Long) = App.repo.deleteExpenseCategory(id)

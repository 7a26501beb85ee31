/*
 * Saves expense category text t to App.repo, always passing 0L as the id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

fun saveExpenseCategory(t: String) = App.repo.saveExpenseCategory(0L, t)

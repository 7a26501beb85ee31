/*
 * Loads the company record from the repository in a suspending call.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Company

internal suspend fun loadCompany(): Company = App.repo.company()

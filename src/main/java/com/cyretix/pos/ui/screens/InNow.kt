/*
 * Delegates to the shared repository's toggleClock for the given user and returns its Boolean
 * result.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.User

suspend fun inNow(user: User): Boolean = App.repo.toggleClock(user)

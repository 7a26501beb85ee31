/*
 * Looks up a user by PIN through the repository, returning its nullable result unchanged.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.User

suspend fun userByPin(pin: String): User? = App.repo.userByPin(pin)

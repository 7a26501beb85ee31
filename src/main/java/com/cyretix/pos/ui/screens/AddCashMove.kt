/*
 * Records a cash move in the repository under App.staff.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

fun addCashMove(k: String, amt: Long, note: String) {
    App.repo.addCashMove(k, amt, note, App.staff)
}

/*
 * Synchronously fetches a shift summary; closeShiftSummary calls it on the IO dispatcher.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Shift

fun loadShiftSummary(sh: Shift): Repo.ShiftSummary =
    App.repo.shiftSummary(sh)

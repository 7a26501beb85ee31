/*
 * Suspend action that changes a customer's points by d through App.repo, recording a note and
 * App.staff.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal class AdjustPointsAction(
    private val cu: Customer,
    private val d: Long,
    private val note: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A blank or whitespace-only note is replaced by a fixed default text.
        App.repo.adjustPoints(cu.id, d, note.value.ifBlank { "Penyesuaian manual" }, App.staff)
    }
}

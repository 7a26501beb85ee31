/*
 * Runs CreateDeliveryOrder on the IO dispatcher. Then, in the caller's context, it clears the
 * creating flag, calls App.bump and opens the returned id.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeliverySectionCreate(
    private val openOrder: (Long) -> Unit,
    private val c: Customer,
    private val creating: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val id = withContext(Dispatchers.IO, CreateDeliveryOrder(c))
        // These steps run only after withContext returns. If creation throws, creating stays true
        // and no order is opened.
        creating.value = false; App.bump(); openOrder(id)
    }
}

/*
 * Makes a click handler that runs setOrderItemsDone for the ticket's order id through App.io in
 * the given scope.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo

import kotlinx.coroutines.CoroutineScope

internal fun KitchenOrderDoneAction(scope: CoroutineScope, t: Repo.KitchenTicket): () -> Unit = { App.io(scope) { App.repo.setOrderItemsDone(t.order.id) } }

/*
 * Makes a click handler that marks one order item done through App.io in the given scope.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderItem

import kotlinx.coroutines.CoroutineScope

internal fun KitchenItemDoneAction(scope: CoroutineScope, item: OrderItem): () -> Unit = { App.io(scope) { App.repo.setItemDone(item.id) } }

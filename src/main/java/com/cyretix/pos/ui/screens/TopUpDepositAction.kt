/*
 * Suspend action that tops up a customer's deposit through App.repo, reading amount and cash when
 * it runs, not when it is built.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal class TopUpDepositAction(
    private val cu: Customer,
    private val amount: MutableState<Long>,
    private val cash: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cash flag picks one of two method labels and is also passed on as its own argument.
        App.repo.topUpDeposit(cu.id, amount.value, if (cash.value) "Tunai" else "Non-tunai", cash.value, App.staff)
    }
}

/*
 * Deletes the given payment method from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.PaymentMethod

internal suspend fun deletePaymentMethod(method: PaymentMethod) = App.repo.deletePaymentMethod(method.id)

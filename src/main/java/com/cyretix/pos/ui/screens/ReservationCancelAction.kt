package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Reservation
import kotlinx.coroutines.CoroutineScope

internal class ReservationCancelAction(
  private val scope: CoroutineScope,
  private val reservation: Reservation,
) : () -> Unit {
  override fun invoke() {
    // Only the status changes, to 2 (Batal); no table or order is touched.
    App.io(scope) { App.repo.setReservationStatus(reservation.id, 2) }
  }
}

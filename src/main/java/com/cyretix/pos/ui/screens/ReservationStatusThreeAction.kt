package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Reservation
import kotlinx.coroutines.CoroutineScope

internal class ReservationStatusThreeAction(
  private val scope: CoroutineScope,
  private val reservation: Reservation,
) : () -> Unit {
  override fun invoke() {
      // Same as status 2, but sets 3; no order is opened.
      App.io(scope) { App.repo.setReservationStatus(reservation.id, 3) }
  }
}

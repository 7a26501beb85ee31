package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Reservation
import kotlinx.coroutines.CoroutineScope

internal class ReservationNoShowAction(
  private val scope: CoroutineScope,
  private val reservation: Reservation,
) : () -> Unit {
  override fun invoke() {
    // Same as the cancel action, but sets 3 (Tidak datang); no order is opened.
    App.io(scope) { App.repo.setReservationStatus(reservation.id, 3) }
  }
}

/*
 * Runs the status change and any order creation on the IO dispatcher, then, back in the launching
 * scope, calls App.bump() and either opens the new order or shows a toast.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Money
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sets the reservation to status 1 and, if its table has no open order yet, opens a dine-in order for it.
internal class ReservationOpenAction(
  private val scope: CoroutineScope,
  private val openOrder: (Long) -> Unit,
  private val reservation: Reservation,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      val oid =
        withContext(Dispatchers.IO) {
          App.repo.setReservationStatus(reservation.id, 1)
          // A tableId matching no listed table leaves table null, so only the status changes.
          val table = reservation.tableId?.let { tid -> App.repo.tables().firstOrNull { it.id == tid } }
          if (table != null && App.repo.openOrderForTable(table.id) == null) {
            val o = App.repo.createOrder(OrderType.DINE_IN, table, reservation.guests, App.staff)
            // The note holds the guest name, and the DP amount is added only when dp is above
            // zero.
            App.repo.updateOrderInfo(
              o,
              note = "Reservasi ${reservation.name}" + if (reservation.dp > 0) " · DP ${Money.rp(reservation.dp)}" else "",
            )
            o
          } else {
            null
          }
        }
      App.bump()
      // A null oid means either no table was found or it already had an open order.
      if (oid != null) openOrder(oid) else App.toast(scope, "Status diperbarui")
    }
  }
}

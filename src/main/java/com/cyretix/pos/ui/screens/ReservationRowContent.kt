/*
 * Renders one reservation as a row with its time, guest summary, joined details and a status pill,
 * plus three action buttons while the status is 0. The status integer indexes both
 * Reservation.STATUS and a four-colour list. Each button's click handler is an action object built
 * from the shared coroutine scope and the reservation.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton

import kotlinx.coroutines.CoroutineScope

/** Isi panel satu reservasi: jam, tamu, status, dan aksi cepat selama status masih 0. */
internal class ReservationRowContent(
    private val reservation: Reservation,
    private val scope: CoroutineScope,
    private val openOrder: (Long) -> Unit
) {
    /**
     * As a ColumnScope extension it must be called inside a Column, which stacks the header row
     * above the optional button row.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Fmt.time(reservation.at),
                style = MaterialTheme.typography.headlineSmall,
                color = C.brass,
                modifier = Modifier.width(80.dp)
            )
            // Weight 1f gives this column whatever width is left between the fixed 80dp time and
            // the pill.
            Column(Modifier.weight(1f)) {
                Text(
                    "${reservation.name} · ${reservation.guests} org",
                    fontWeight = FontWeight.SemiBold
                )
                // Blank parts are dropped before joining, so phone "0812" with a blank table, zero
                // dp and an empty note shows just "0812", while table "5" adds "Meja 5".
                Text(
                    listOf(
                        reservation.phone,
                        reservation.tableName.let { if (it.isBlank()) "" else "Meja $it" },
                        if (reservation.dp > 0) "DP ${Money.rp(reservation.dp)}" else "",
                        reservation.note
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = C.muted
                )
            }
            // The colour list has four entries, so a status outside 0..3 throws here.
            Pill(
                Reservation.STATUS[reservation.status],
                listOf(C.blue, C.green, C.faint, C.red)[reservation.status]
            )
        }
        if (reservation.status == 0) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed on scope, reservation and openOrder so the action is rebuilt only when one
                // of them changes; the other two actions omit openOrder because they do not take
                // it.
                PrimaryButton("Tamu datang", onClick = remember(scope, reservation, openOrder) {
                    ReservationOpenAction(scope, openOrder, reservation)
                })
                GhostButton("Batal", onClick = remember(scope, reservation) { ReservationCancelAction(scope, reservation) })
                GhostButton(
                    "Tidak datang",
                    color = C.red,
                    onClick = remember(scope, reservation) { ReservationNoShowAction(scope, reservation) }
                )
            }
        }
    }
}

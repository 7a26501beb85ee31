/*
 * Renders one attendance row for the entry at index: the staff name, a clock-in to clock-out line
 * with duration, an "Aktif" pill while the shift is open, and pay as rupiah text. Duration and pay
 * are both computed against the caller's now. Owners also get a delete button that runs the
 * repository delete on App.io with the given scope.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.WorkTime
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Pill
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.AttendanceItem(entries: List<WorkTime>, index: Int, now: Long, scope: CoroutineScope) {
    // index must be within entries, or the lookup throws.
    val w = entries[index]
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(w.userName, fontWeight = FontWeight.SemiBold)
            // An open shift with a null clockOut shows the fixed text "masih bekerja" and measures
            // its minutes up to now.
            val range = Fmt.dateTime(w.clockIn) + " → " +
                (w.clockOut?.let { Fmt.time(it) } ?: "masih bekerja") +
                " · " + Fmt.duration(w.minutes(now))
            Text(range, style = MaterialTheme.typography.bodySmall, color = C.muted)
        }
        if (w.clockOut == null) Pill("Aktif", C.green)
        Spacer(Modifier.width(8.dp))
        // Passing the same now keeps the pay in step with the shown duration.
        Text(Money.rp(w.pay(now)))
        // If no user is set, the role check is false and the button is hidden.
        if (App.user?.role == Role.OWNER) {
            TextButton(onClick = { App.io(scope) { App.repo.deleteWorkTime(w.id) } }, content = attendanceDeleteLabel)
        }
    }
    HorizontalDivider(color = C.line)
}

/*
 * Builds the row renderer for a lazy list of expenses. The returned lambda ignores its item scope,
 * looks up the expense by index, and draws its name, a detail line, its amount and, for owners
 * only, a delete button. That button passes the shared deleting state to ExpenseDeleteAction.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyretix.pos.App
import com.cyretix.pos.data.Expense
import com.cyretix.pos.data.Role
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C

/**
 * The index is read straight from items, so it must be below items.size.
 */
internal fun ExpensesItemContent(items: List<Expense>, deleting: MutableState<Expense?>): @Composable (LazyItemScope, Int) -> Unit = { _, i ->
    val e = items[i]
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(e.name, fontWeight = FontWeight.SemiBold)
            // Blank parts are filtered out before joining, so an expense with an empty category
            // and note and fromDrawer false shows only date and staff, with no stray dots.
            Text(listOf(e.category, Fmt.dateTime(e.at), e.staff, if (e.fromDrawer) "dari laci" else "", e.note).filter { it.isNotBlank() }.joinToString(" · "), color = C.muted, style = MaterialTheme.typography.bodySmall)
        }
        Text(Money.rp(e.amount), color = C.red, fontWeight = FontWeight.SemiBold)
        // With no signed-in user, role is null and the button stays hidden.
        if (App.user?.role == Role.OWNER) TextButton(ExpenseDeleteAction(e, deleting)) { Text("✕") }
    }
    HorizontalDivider(color = C.line)
}

/*
 * Renders one customer as a tappable row in a lazy list and highlights it when its id equals the
 * shared selection. The row looks up the customer's member type in the observed list, builds a
 * secondary line from phone, visit count and total spent, and shows a pill for the type at the
 * right.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.MemberType
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Pill

@Composable
fun LazyItemScope.CustomerRow(
    customer: Customer,
    memberTypes: State<List<MemberType>?>,
    selectedId: MutableState<Long?>,
) {
    // A null member-type list is treated as empty, so the row still draws, only without a pill.
    val list = memberTypes.value.orEmpty()
    // If no type matches, the pill is omitted; if several share the id, the first wins.
    val type = list.firstOrNull { it.id == customer.memberTypeId }
    // Reading the selection here makes the row recompose whenever the selected id changes.
    val selectedIdValue = selectedId.value
    // Selecting a row stores the customer's id in the shared selection state
    val onSelect = remember(selectedId, customer) { SelectCustomerAction(customer, selectedId) }

    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selectedIdValue == customer.id) C.brick.copy(alpha = 0.15f) else C.bg)
            .clickable { onSelect() }
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all leftover width, which pushes the pill to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(customer.name, fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining, so an empty phone leaves only the visit
            // count and formatted total joined by " · ".
            Text(
                listOf(
                    customer.phone,
                    "${customer.visits}× kunjungan",
                    Money.rp(customer.totalSpent),
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = C.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        type?.let { Pill(it.name, C.brass) }
    }
    HorizontalDivider(color = C.line)
}

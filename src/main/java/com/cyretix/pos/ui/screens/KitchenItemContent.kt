/*
 * Renders one kitchen ticket cell. The item at the index is cast to a ticket and aged in whole
 * minutes against now. It is then given a colour and drawn in an unpadded Panel.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Panel
import kotlinx.coroutines.CoroutineScope

internal class KitchenItemContent(
    private val items: List<Any>,
    private val now: Long,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val ticket = items[index] as Repo.KitchenTicket
        // Minutes since the ticket's oldest item was created
        val ageMin = (now - ticket.items.minOf { item -> item.createdAt }) / 60_000
        val ageColor = when {
            ageMin < 10 -> C.green
            ageMin < 20 -> C.amber
            else -> C.red
        }
        Panel(
            padding = 0.dp,
        ) {
            KitchenSectionPanelContent(ageColor, ageMin, ticket, coroutineScope)
        }
    }
}

/*
 * Renders one order line of a lazy list by index and wires its edit and quantity callbacks into
 * CartLine.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

import kotlinx.coroutines.CoroutineScope

internal class LinesContent(private val items: List<OrderItem>, private val scope: CoroutineScope, private val repo: Repo, private val editLineState: MutableState<OrderItem?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val line = items[index]
        // Remembered per line, so the lambda keeps its identity across recompositions until the
        // line changes; tapping edit puts this line into the shared edit state.
        val onEdit: () -> Unit = remember(line) {
            { editLineState.value = line }
        }
        // Quantity changes go to repo.setItemQty for this line's id through App.io in the given
        // scope.
        val onQty: (Int) -> Unit = remember(scope, repo, line) {
            { q -> App.io(scope) { repo.setItemQty(line.id, q) } }
        }
        CartLine(line, onEdit, onQty)
    }
}

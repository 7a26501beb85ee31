/*
 * Adapts a per-item span function into the scope-and-index form a lazy grid uses, reading each
 * item from items.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridSpan<T>(private val span: LazyGridItemSpanScope.(T)->GridItemSpan, private val items: List<T>): (LazyGridItemSpanScope, Int)->GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

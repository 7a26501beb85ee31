package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Lebar item grid per indeks: meneruskan item pada indeks itu ke `span`. */
internal class MenuGridItemSpan(
    private val span: (LazyGridItemSpanScope, Section) -> GridItemSpan,
    private val items: List<Section>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items; out of range throws instead of returning a span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Lebar item grid per indeks: meneruskan item pada indeks itu ke `span`. */
internal class MenuGridItemSpan(
    private val span: (LazyGridItemSpanScope, Section) -> GridItemSpan,
    private val items: List<Section>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * p2 must be a valid index into items; out of range throws instead of returning a span.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}

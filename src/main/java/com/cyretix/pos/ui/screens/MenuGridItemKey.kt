package com.cyretix.pos.ui.screens

/** Kunci item grid per indeks: meneruskan item pada indeks itu ke `key`. */
internal class MenuGridItemKey(
    private val key: (Section) -> Any,
    private val items: List<Section>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }

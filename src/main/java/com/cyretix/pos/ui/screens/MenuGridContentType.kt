package com.cyretix.pos.ui.screens

/** Tipe konten item grid per indeks: meneruskan item pada indeks itu ke `contentType`. */
internal class MenuGridContentType(
    private val contentType: (Section) -> Any?,
    private val items: List<Section>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }

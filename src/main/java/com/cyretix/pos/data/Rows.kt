package com.cyretix.pos.data

/** Hasil query generik (kolom + baris). */
class Rows(val cols: List<String>, val data: List<Array<Any?>>)

/*
 * Holds one note text with its id and a kind string.
 */
package com.cyretix.pos.data

data class QuickNote(
    val id: Long,
    val kind: String,
    val text: String
)

package com.cyretix.pos.ui.screens

/** `onClick` tile menu: memanggil `go` dengan `section` yang ditangkap. */
internal class SectionClick(private val go: (Section) -> Unit, private val section: Section) : () -> Unit {
    /**
     * The section is fixed at construction, so each tile reports its own.
     */
    override fun invoke() = go(section)
}

package com.cyretix.pos.ui

/** A selectable date range with its display label. */
enum class Range(val label: String) {
    /**
     * Declaration order is the order entries and ordinal report.
     */
    TODAY("Hari ini"), YESTERDAY("Kemarin"), WEEK("7 hari"), MONTH("Bulan ini"), LAST_MONTH("Bulan lalu"), CUSTOM("Pilih tanggal")
}

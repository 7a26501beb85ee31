/*
 * Enumerates lockable features with display labels; Status.has checks whether the active Pkg's
 * feature set contains one.
 */
package com.cyretix.pos.license

/** Fitur yang bisa dibuka per paket. */
enum class Feature(val label: String) {
    /**
     * PREMIUM takes Feature.entries, so any entry added here unlocks in Premium automatically, but
     * not in BASIC or PRO.
     */
    DELIVERY("Delivery"), RESERVATION("Reservasi"), EXPENSE("Pengeluaran"),
    ATTENDANCE("Absensi & gaji"), PROFIT_REPORT("Laporan laba & HPP"),
    MEMBER("Member poin & deposit"), INVENTORY("Inventori & resep"),
    PROMO("Promo otomatis terjadwal"), CSV_EXPORT("Ekspor CSV"),
}

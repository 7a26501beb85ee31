/*
 * Enumerates fifteen per-feature access rights, each paired with a display label describing the
 * action it allows.
 */
package com.cyretix.pos.data

/** Hak akses per fitur. */
enum class Perm(val label: String) {
    ORDER("Ambil pesanan"),
    VOID_ITEM("Batalkan item yang sudah dikirim"),
    DISCOUNT("Beri diskon"),
    PAYMENT("Terima pembayaran"),
    /**
     * Separate from VOID_ITEM: this covers voiding or refunding a whole receipt rather than single
     * items.
     */
    VOID_ORDER("Void / refund struk"),
    REPRINT("Cetak ulang struk"),
    OPEN_DRAWER("Buka laci kas"),
    CASH_SHIFT("Buka/tutup shift & kas masuk/keluar"),
    EXPENSE("Catat pengeluaran"),
    REPORT("Lihat laporan"),
    INVENTORY("Kelola inventori"),
    CUSTOMER("Kelola pelanggan & member"),
    RESERVATION("Kelola reservasi"),
    KDS("Layar dapur"),
    SETTINGS("Pengaturan & master data"),
}

/*
 * Enumerates nineteen settings pages, each with an Indonesian label and hint. The declaration
 * order sets each constant's ordinal and the iteration order of values(), so reordering entries
 * changes that order.
 */
package com.cyretix.pos.ui.screens

/**
 * The hint gives examples of what a page covers, as PRINTER names LAN and Bluetooth, receipt,
 * kitchen and bar.
 */
enum class Page(val label: String, val hint: String) {
    PROFILE("Profil usaha & struk", "Nama, alamat, footer struk"),
    TAX("Pajak, service & pembulatan", "PB1, service charge, ongkir"),
    OPS("Operasional", "Cetak otomatis, shift wajib, backup"),
    NETWORK("Jaringan perangkat", "Sambungkan kasir, pelayan, dapur & owner"),
    PRINTER("Printer & laci kas", "LAN / Bluetooth, struk, dapur, bar"),
    CATEGORY("Kategori menu", "Warna & printer tujuan"),
    MENU("Menu", "Harga, HPP, modifier, barcode"),
    MODIFIER("Modifier / opsi", "Level pedas, gula, topping"),
    TABLE("Meja & area", "Denah per area"),
    USER("User & hak akses", "PIN, role, gaji per jam"),
    PAYMENT("Metode bayar", "Tunai, QRIS, EDC, ojol"),
    DISCOUNT("Diskon & promo", "Diskon tetap & happy hour"),
    MEMBER("Tipe member", "Diskon, poin, nilai poin"),
    NOTES("Catatan cepat", "Catatan dapur & alasan batal"),
    EXPENSE_CAT("Kategori pengeluaran", ""),
    BACKUP("Backup & restore", "Simpan / pulihkan database"),
    LICENSE("Lisensi", "Status trial, kode perangkat, aktivasi"),
    GUIDE("Panduan pemakaian", "Buka panduan lengkap di panduan.example"),
    ABOUT("Tentang aplikasi", "")
}

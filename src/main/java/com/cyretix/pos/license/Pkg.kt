package com.cyretix.pos.license

/** Paket lisensi beserta harga, jumlah device, dan fitur yang dibuka. */
enum class Pkg(val label: String, val price: String, val devices: Int, val features: Set<Feature>) {
    BASIC("Basic", "Rp 1.599.000", 1,
        setOf()),
    PRO("Pro", "Rp 3.000.000", 3,
        setOf(Feature.DELIVERY, Feature.RESERVATION, Feature.EXPENSE,
            Feature.ATTENDANCE, Feature.PROFIT_REPORT)),
    /**
     * PREMIUM takes every Feature entry, so a newly added feature is included here. BASIC unlocks
     * none.
     */
    PREMIUM("Premium", "Rp 5.000.000", 6, Feature.entries.toSet()),
}

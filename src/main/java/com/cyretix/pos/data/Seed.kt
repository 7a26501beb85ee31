/*
 * Seed.run fills a database with one complete set of sample data for the point-of-sale app,
 * writing every row through SqlDb.insert. The data covers store settings, users, role permissions,
 * tables, modifiers, categories, menu items, quick notes, payment methods, discounts, member
 * types, expense categories, a vendor, ingredients and recipes. The ids that insert returns are
 * kept in local values and reused as links, so the order of steps matters. Modifier groups and
 * categories must exist before items, and items must exist before the happy-hour discount and the
 * recipes. The private group helper inserts a modifier group and then its options.
 */
package com.cyretix.pos.data

/** Data awal contoh untuk database. */
object Seed {
    /**
     * Every call inserts all rows again; nothing here checks for rows already present, so it
     * should run only on an empty database. Settings are stored as string key/value pairs, with
     * numbers and flags written as text such as "10" or "1".
     */
    fun run(db: SqlDb) {
        // Pengaturan toko
        mapOf(
            "name" to "Restoran Saya",
            "address" to "Jl. Contoh No. 1, Jakarta",
            "phone" to "0812-0000-0000",
            "footer" to "Terima kasih atas kunjungan Anda\nSampai jumpa kembali!",
            "tax_name" to "PB1",
            "tax_rate" to "10",
            "tax_included" to "0",
            "service_rate" to "5",
            "service_dine_in_only" to "1",
            "rounding_unit" to "100",
            "rounding_mode" to "0",
            "delivery_fee" to "10000",
            "auto_print_receipt" to "1",
            "auto_kitchen" to "1",
            "require_shift" to "1",
            "auto_backup" to "1",
        ).forEach { (k, v) -> db.insert("setting", cv("k" to k, "v" to v)) }

        // User default (PIN)
        listOf(
            Triple("Owner", "1234", Role.OWNER),
            Triple("Kasir", "1111", Role.KASIR),
            Triple("Pelayan", "2222", Role.PELAYAN),
            Triple("Dapur", "3333", Role.DAPUR),
        ).forEach { (nm, pin, role) ->
            db.insert("users", cv("name" to nm, "pin" to pin, "role" to role.name, "hourly_pay" to 15000L))
        }

        // Izin default untuk role non-Owner
        val kasirPerms = listOf(Perm.ORDER, Perm.DISCOUNT, Perm.PAYMENT, Perm.REPRINT,
            Perm.OPEN_DRAWER, Perm.CASH_SHIFT, Perm.EXPENSE, Perm.CUSTOMER, Perm.RESERVATION, Perm.KDS)
        // Permission rows are written only for KASIR, PELAYAN and DAPUR; OWNER gets no role_perm
        // rows from this seed.
        val pelayanPerms = listOf(Perm.ORDER, Perm.RESERVATION, Perm.KDS)
        val dapurPerms = listOf(Perm.KDS)
        // Each permission becomes one role_perm row keyed by the enum names, so KASIR gets ten
        // rows, PELAYAN three and DAPUR one.
        listOf(Role.KASIR to kasirPerms, Role.PELAYAN to pelayanPerms, Role.DAPUR to dapurPerms)
            .forEach { (role, perms) ->
                perms.forEach { db.insert("role_perm", cv("role" to role.name, "perm" to it.name)) }
            }

        // Grup meja & meja
        listOf("Indoor" to 10, "Teras" to 6, "VIP" to 2).forEachIndexed { gi, (gname, count) ->
            val gid = db.insert("table_group", cv("name" to gname, "sort" to gi))
            // The group name picks a table-name prefix. Indoor tables are named 1..10, Teras
            // tables T1..T6 and VIP tables VIP1 and VIP2. VIP tables get 10 seats and all others
            // 4, and each group's sort is its list position, 0 to 2.
            val prefix = when (gname) { "VIP" -> "VIP"; "Teras" -> "T"; else -> "" }
            for (i in 1..count) {
                db.insert("dining_table", cv(
                    "group_id" to gid, "name" to "$prefix$i",
                    "seats" to if (gname == "VIP") 10 else 4, "sort" to i))
            }
        }

        // Modifier groups
        val gPedas = group(db, "Level Pedas", 1, 1, listOf("Tidak pedas" to 0L, "Sedang" to 0L, "Pedas" to 0L, "Extra pedas" to 2000L))
        // Each call stores min_sel/max_sel plus options with extra prices. Level Pedas is stored
        // 1/1 (one option required), Gula and Es are 0/1, and Tambahan is 0/3. The returned group
        // ids are kept for the items' modifier_groups strings.
        val gGula = group(db, "Gula", 0, 1, listOf("Normal" to 0L, "Less sugar" to 0L, "Tanpa gula" to 0L))
        val gEs = group(db, "Es", 0, 1, listOf("Normal" to 0L, "Sedikit es" to 0L, "Tanpa es / hangat" to 0L))
        val gExtra = group(db, "Tambahan", 0, 3, listOf("Telur ceplok" to 5000L, "Kerupuk" to 3000L, "Nasi tambah" to 6000L))

        // Kategori
        fun cat(name: String, color: String, sort: Int): Long =
            db.insert("category", cv("name" to name, "color" to color, "sort" to sort))
        // The local cat helper returns the new category id, which menu entries use as category_id;
        // the sort values 0..4 follow declaration order.
        val cMakan = cat("Makanan", "#FFAB91", 0)
        val cBakar = cat("Bakar & Goreng", "#FFE57F", 1)
        val cSayur = cat("Sayur & Sop", "#B2FF59", 2)
        val cMinum = cat("Minuman", "#80D8FF", 3)
        val cCamil = cat("Camilan", "#FF80AB", 4)

        // Menu items
        data class M(val c: Long, val n: String, val p: Long, val cost: Long, val mg: String)

        // The mg field holds modifier group ids joined by commas, built from the ids returned
        // above, or an empty string for an item with no modifiers.
        val menu = listOf(
            M(cMakan, "Nasi Goreng Spesial", 32000, 11000, "$gPedas,$gExtra"),
            M(cMakan, "Mie Goreng Jawa", 28000, 9500, "$gPedas,$gExtra"),
            M(cMakan, "Nasi Liwet Komplit", 38000, 15000, "$gExtra"),
            M(cMakan, "Nasi Putih", 6000, 1500, ""),
            M(cBakar, "Ayam Bakar Madu", 35000, 14000, "$gPedas,$gExtra"),
            M(cBakar, "Ayam Penyet Sambal Bawang", 30000, 12000, "$gPedas,$gExtra"),
            M(cBakar, "Iga Bakar", 65000, 30000, "$gPedas"),
            M(cBakar, "Gurame Asam Manis", 85000, 38000, "$gPedas"),
            M(cSayur, "Sop Buntut", 75000, 35000, ""),
            M(cSayur, "Cah Kangkung Terasi", 22000, 6000, "$gPedas"),
            M(cSayur, "Tahu Telor", 25000, 8000, ""),
            M(cMinum, "Es Teh Manis", 8000, 1500, "$gGula,$gEs"),
            M(cMinum, "Es Jeruk", 12000, 3500, "$gGula,$gEs"),
            M(cMinum, "Kopi Susu Gula Aren", 22000, 7000, "$gGula,$gEs"),
            M(cMinum, "Jus Alpukat", 20000, 8000, "$gGula,$gEs"),
            M(cMinum, "Air Mineral", 6000, 2500, ""),
            M(cCamil, "Pisang Goreng Keju", 18000, 6000, ""),
            M(cCamil, "Kentang Goreng", 20000, 7000, ""),
            M(cCamil, "Tempe Mendoan", 15000, 4000, "$gPedas"),
        )
        // itemIds is filled in the same order as menu, so itemIds[i] is the row id of menu[i]. The
        // discount and recipe steps below rely on this index match.
        val itemIds = mutableListOf<Long>()
        // Takeaway price copies the base price. The delivery price adds a tenth of the price,
        // rounded down to a whole thousand by integer division. For 32000: 32000/10 = 3200,
        // 3200/1000 = 3, times 1000 = 3000, giving 35000. For 6000: 600/1000 = 0, so the delivery
        // price stays 6000.
        menu.forEachIndexed { i, it ->
            itemIds.add(db.insert("item", cv(
                "category_id" to it.c, "name" to it.n,
                "price" to it.p, "price_takeaway" to it.p,
                "price_delivery" to it.p + (it.p / 10 / 1000 * 1000),
                "cost" to it.cost, "sort" to i, "modifier_groups" to it.mg,
            )))
        }

        // Catatan cepat dapur & alasan void
        listOf("Jangan pakai bawang", "Sambal dipisah", "Kuah dipisah", "Matang sekali", "Bungkus")
            .forEach { db.insert("quick_note", cv("kind" to "DAPUR", "text" to it)) }
        // Kitchen notes and void reasons share the quick_note table and differ only by the kind
        // column.
        listOf("Salah input", "Pelanggan batal", "Menu habis", "Terlalu lama")
            .forEach { db.insert("quick_note", cv("kind" to "VOID", "text" to it)) }

        // Metode pembayaran
        listOf(
            Triple("Tunai", 0, true),
            Triple("QRIS", 1, false),
            Triple("Debit", 1, false),
            Triple("Kartu Kredit", 1, false),
            Triple("Transfer Bank", 1, false),
            Triple("GoFood", 1, false),
            Triple("GrabFood", 1, false),
            Triple("ShopeeFood", 1, false),
            Triple("Deposit Member", 2, false),
            Triple("Poin Member", 3, false),
        ).forEachIndexed { i, (nm, ty, od) ->
            db.insert("payment_method", cv("name" to nm, "type" to ty, "open_drawer" to od, "sort" to i))
        }

        // Diskon contoh
        db.insert("discount", cv("name" to "Diskon 10%", "kind" to 0, "value" to 10L, "scope" to 0))
        // The kind, value and scope codes are stored as given, paired with the names shown.
        db.insert("discount", cv("name" to "Potongan Rp10.000", "kind" to 1, "value" to 10000L, "scope" to 0))
        db.insert("discount", cv("name" to "Diskon Karyawan 25%", "kind" to 0, "value" to 25L, "scope" to 0))
        // item_ids is built by keeping the ids of menu entries whose category is cMinum, matched
        // by index into itemIds. That gives the five drink items (menu indices 11 to 15) as a
        // comma-joined list.
        db.insert("discount", cv("name" to "Happy Hour Minuman 20%", "kind" to 0, "value" to 20L,
            "scope" to 1, "auto" to 1, "days" to "12345", "start_time" to "14:00", "end_time" to "17:00",
            "item_ids" to menu.mapIndexed { i, it -> if (it.c == cMinum) itemIds[i] else null }
                .filterNotNull().joinToString(",")))

        // Tipe member
        db.insert("member_type", cv("name" to "Silver", "discount_pct" to 0, "earn_per" to 10000L, "point_value" to 100L))
        db.insert("member_type", cv("name" to "Gold", "discount_pct" to 5, "earn_per" to 10000L, "point_value" to 100L))

        // Kategori pengeluaran
        listOf("Bahan baku", "Gas & listrik", "Gaji", "Sewa", "Kebersihan", "Lain-lain")
            .forEach { db.insert("expense_category", cv("name" to it)) }

        // A single sample vendor row is inserted.
        db.insert("vendor", cv("name" to "Pasar Induk", "contact" to "Pak Budi", "phone" to "0812-1111-2222"))

        // Bahan & resep contoh
        fun ing(name: String, unit: String, stock: Double, min: Double, cost: Double): Long =
            db.insert("ingredient", cv("name" to name, "unit" to unit, "stock" to stock, "min_stock" to min, "cost_per_unit" to cost))
        // Each ingredient stores its current stock, its minimum stock and its cost per unit as
        // doubles, measured in the unit given (gr, pcs or ml). The returned ids feed the recipes.
        val beras = ing("Beras", "gr", 25000.0, 5000.0, 14.0)
        val telur = ing("Telur", "pcs", 60.0, 15.0, 2200.0)
        val ayam = ing("Ayam potong", "pcs", 40.0, 10.0, 9000.0)
        val minyak = ing("Minyak goreng", "ml", 10000.0, 2000.0, 18.0)
        val teh = ing("Teh celup", "pcs", 100.0, 20.0, 300.0)
        val gula = ing("Gula pasir", "gr", 5000.0, 1000.0, 16.0)
        // rec looks up the item by its position in menu, not by name. Reordering or inserting
        // entries in menu would attach these recipes to different items.
        fun rec(idx: Int, ingId: Long, qty: Double) =
            db.insert("recipe", cv("item_id" to itemIds[idx], "ingredient_id" to ingId, "qty" to qty))
        // Quantities use each ingredient's unit, so Nasi Goreng takes 150 gr of rice, 1 egg and 20
        // ml of oil.
        rec(0, beras, 150.0); rec(0, telur, 1.0); rec(0, minyak, 20.0)  // Nasi Goreng
        rec(3, beras, 120.0)                                            // Nasi Putih
        rec(4, ayam, 1.0); rec(4, minyak, 30.0)                         // Ayam Bakar Madu
        rec(5, ayam, 1.0); rec(5, minyak, 40.0)                         // Ayam Penyet
        rec(11, teh, 1.0); rec(11, gula, 20.0)                          // Es Teh Manis
    }

    /**
     * The group row is inserted first so its id can be stored as group_id on each option. Each
     * option's sort is its position in mods, and the group id is returned to the caller.
     */
    private fun group(db: SqlDb, name: String, min: Int, max: Int, mods: List<Pair<String, Long>>): Long {
        val g = db.insert("modifier_group", cv("name" to name, "min_sel" to min, "max_sel" to max))
        mods.forEachIndexed { i, (mn, pr) ->
            db.insert("modifier", cv("group_id" to g, "name" to mn, "price" to pr, "sort" to i))
        }
        return g
    }
}

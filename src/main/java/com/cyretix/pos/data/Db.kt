/*
 * Opens the app's SQLite database through SQLiteOpenHelper, building every table and index from a
 * fixed statement list on first creation and then seeding it. The framework calls onConfigure on
 * every open, before onCreate or onUpgrade, so connection settings apply to new and upgraded files
 * alike. Upgrade steps are cumulative: each block is guarded by oldVersion, so a version 1 file
 * runs the colour remap and then the printer column addition, in that order. SCHEMA already
 * describes the latest version, and a new install goes through onCreate only, never onUpgrade.
 */
package com.cyretix.pos.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The null cursor factory gives queries the default cursor, and the stored version compared with
 * VERSION decides whether onCreate or onUpgrade runs.
 */
class Db(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    companion object {
        /**
         * File name in the app's database directory; changing it opens a different, empty
         * database.
         */
        const val NAME = "rypos.db"
        /**
         * Raising this needs a matching oldVersion block in onUpgrade and the same change in
         * SCHEMA; a fresh install at 3 gets printer.device straight from SCHEMA.
         */
        const val VERSION = 3

        /**
         * Statements run in list order, so each index comes after its table. Columns such as
         * price, total and amount are INTEGER while service_rate, tax_rate and stock quantities
         * are REAL, so toRows returns Long for the first and Double for the second. Many TEXT
         * columns default to '' rather than NULL, and AUTOINCREMENT keeps ids from being reused
         * after deletes. Ids that point at other tables, such as group_id or printer_id, carry no
         * REFERENCES clause.
         */
        val SCHEMA = listOf(
            "CREATE TABLE setting (k TEXT PRIMARY KEY, v TEXT)",
            "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, pin TEXT NOT NULL, role TEXT NOT NULL, hourly_pay INTEGER DEFAULT 0, active INTEGER DEFAULT 1)",
            "CREATE TABLE role_perm (role TEXT NOT NULL, perm TEXT NOT NULL, PRIMARY KEY(role, perm))",
            "CREATE TABLE table_group (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, sort INTEGER DEFAULT 0)",
            "CREATE TABLE dining_table (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, name TEXT NOT NULL, seats INTEGER DEFAULT 4, sort INTEGER DEFAULT 0)",
            "CREATE TABLE printer (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind TEXT NOT NULL, conn TEXT NOT NULL, address TEXT DEFAULT '', port INTEGER DEFAULT 9100, width INTEGER DEFAULT 32, copies INTEGER DEFAULT 1, open_drawer INTEGER DEFAULT 0, active INTEGER DEFAULT 1, device TEXT DEFAULT '')",
            "CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, color TEXT DEFAULT '#FFFFFF', sort INTEGER DEFAULT 0, printer_id INTEGER, active INTEGER DEFAULT 1)",
            "CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, name TEXT NOT NULL, price INTEGER DEFAULT 0, price_takeaway INTEGER DEFAULT 0, price_delivery INTEGER DEFAULT 0, cost INTEGER DEFAULT 0, barcode TEXT DEFAULT '', active INTEGER DEFAULT 1, sort INTEGER DEFAULT 0, modifier_groups TEXT DEFAULT '', ask_price INTEGER DEFAULT 0, discountable INTEGER DEFAULT 1, printer_id INTEGER, sold_out INTEGER DEFAULT 0)",
            "CREATE TABLE modifier_group (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, min_sel INTEGER DEFAULT 0, max_sel INTEGER DEFAULT 1, sort INTEGER DEFAULT 0)",
            "CREATE TABLE modifier (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, name TEXT NOT NULL, price INTEGER DEFAULT 0, sort INTEGER DEFAULT 0)",
            "CREATE TABLE quick_note (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, text TEXT NOT NULL)",
            "CREATE TABLE payment_method (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type INTEGER DEFAULT 1, open_drawer INTEGER DEFAULT 0, active INTEGER DEFAULT 1, sort INTEGER DEFAULT 0)",
            "CREATE TABLE discount (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind INTEGER DEFAULT 0, value INTEGER DEFAULT 0, scope INTEGER DEFAULT 0, auto INTEGER DEFAULT 0, days TEXT DEFAULT '1234567', start_time TEXT DEFAULT '', end_time TEXT DEFAULT '', item_ids TEXT DEFAULT '', active INTEGER DEFAULT 1)",
            "CREATE TABLE member_type (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, discount_pct INTEGER DEFAULT 0, earn_per INTEGER DEFAULT 10000, point_value INTEGER DEFAULT 100)",
            "CREATE TABLE customer (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT DEFAULT '', address TEXT DEFAULT '', note TEXT DEFAULT '', member_type_id INTEGER, points INTEGER DEFAULT 0, deposit INTEGER DEFAULT 0, total_spent INTEGER DEFAULT 0, visits INTEGER DEFAULT 0, created_at INTEGER)",
            "CREATE TABLE member_log (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id INTEGER NOT NULL, kind TEXT NOT NULL, amount INTEGER NOT NULL, balance INTEGER NOT NULL, ref TEXT DEFAULT '', at INTEGER, staff TEXT DEFAULT '')",
            "CREATE TABLE orders (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, type TEXT NOT NULL, table_id INTEGER, table_name TEXT DEFAULT '', guests INTEGER DEFAULT 1, customer_id INTEGER, customer_name TEXT DEFAULT '', customer_phone TEXT DEFAULT '', address TEXT DEFAULT '', tab_name TEXT DEFAULT '', status TEXT NOT NULL, waiter TEXT DEFAULT '', cashier TEXT DEFAULT '', created_at INTEGER, paid_at INTEGER, subtotal INTEGER DEFAULT 0, disc_name TEXT DEFAULT '', disc_kind INTEGER DEFAULT 0, disc_value INTEGER DEFAULT 0, disc_amt INTEGER DEFAULT 0, service_rate REAL DEFAULT 0, service_amt INTEGER DEFAULT 0, tax_rate REAL DEFAULT 0, tax_amt INTEGER DEFAULT 0, tax_included INTEGER DEFAULT 0, delivery_fee INTEGER DEFAULT 0, rounding INTEGER DEFAULT 0, total INTEGER DEFAULT 0, paid INTEGER DEFAULT 0, change_amt INTEGER DEFAULT 0, cost INTEGER DEFAULT 0, note TEXT DEFAULT '', delivery_status INTEGER DEFAULT 0, driver TEXT DEFAULT '', void_reason TEXT DEFAULT '', voided_by TEXT DEFAULT '', refund_amt INTEGER DEFAULT 0, shift_id INTEGER, points_earned INTEGER DEFAULT 0)",
            "CREATE INDEX ix_orders_status ON orders(status)",
            "CREATE INDEX ix_orders_paid ON orders(paid_at)",
            "CREATE TABLE order_item (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER NOT NULL, item_id INTEGER, name TEXT NOT NULL, category TEXT DEFAULT '', price INTEGER DEFAULT 0, cost INTEGER DEFAULT 0, qty INTEGER DEFAULT 1, mods TEXT DEFAULT '', mod_total INTEGER DEFAULT 0, note TEXT DEFAULT '', disc_amt INTEGER DEFAULT 0, discountable INTEGER DEFAULT 1, status INTEGER DEFAULT 0, void_reason TEXT DEFAULT '', printer_id INTEGER, staff TEXT DEFAULT '', created_at INTEGER)",
            "CREATE INDEX ix_oi_order ON order_item(order_id)",
            "CREATE TABLE payment (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER NOT NULL, method_id INTEGER, method_name TEXT NOT NULL, method_type INTEGER DEFAULT 0, amount INTEGER NOT NULL, tendered INTEGER DEFAULT 0, change_amt INTEGER DEFAULT 0, at INTEGER, cashier TEXT DEFAULT '', shift_id INTEGER)",
            "CREATE INDEX ix_pay_order ON payment(order_id)",
            "CREATE TABLE shift (id INTEGER PRIMARY KEY AUTOINCREMENT, opened_at INTEGER, closed_at INTEGER, opened_by TEXT DEFAULT '', closed_by TEXT DEFAULT '', opening_cash INTEGER DEFAULT 0, cash_sales INTEGER DEFAULT 0, cash_in INTEGER DEFAULT 0, cash_out INTEGER DEFAULT 0, expected INTEGER DEFAULT 0, counted INTEGER DEFAULT 0, diff INTEGER DEFAULT 0, note TEXT DEFAULT '')",
            "CREATE TABLE cash_move (id INTEGER PRIMARY KEY AUTOINCREMENT, shift_id INTEGER, kind TEXT NOT NULL, amount INTEGER NOT NULL, note TEXT DEFAULT '', at INTEGER, staff TEXT DEFAULT '')",
            "CREATE TABLE expense_category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)",
            "CREATE TABLE expense (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT DEFAULT '', name TEXT NOT NULL, amount INTEGER NOT NULL, at INTEGER, staff TEXT DEFAULT '', note TEXT DEFAULT '', from_drawer INTEGER DEFAULT 0, shift_id INTEGER)",
            "CREATE TABLE work_time (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, user_name TEXT NOT NULL, clock_in INTEGER NOT NULL, clock_out INTEGER, hourly_pay INTEGER DEFAULT 0)",
            "CREATE TABLE reservation (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT DEFAULT '', guests INTEGER DEFAULT 2, table_id INTEGER, table_name TEXT DEFAULT '', at INTEGER NOT NULL, note TEXT DEFAULT '', dp INTEGER DEFAULT 0, status INTEGER DEFAULT 0)",
            "CREATE TABLE vendor (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, contact TEXT DEFAULT '', phone TEXT DEFAULT '', address TEXT DEFAULT '')",
            "CREATE TABLE ingredient (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, unit TEXT DEFAULT 'gr', stock REAL DEFAULT 0, min_stock REAL DEFAULT 0, cost_per_unit REAL DEFAULT 0, active INTEGER DEFAULT 1)",
            "CREATE TABLE recipe (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, modifier_id INTEGER, ingredient_id INTEGER NOT NULL, qty REAL NOT NULL)",
            "CREATE TABLE stock_move (id INTEGER PRIMARY KEY AUTOINCREMENT, ingredient_id INTEGER NOT NULL, kind TEXT NOT NULL, qty REAL NOT NULL, unit_cost REAL DEFAULT 0, ref TEXT DEFAULT '', note TEXT DEFAULT '', at INTEGER, staff TEXT DEFAULT '')",
            "CREATE INDEX ix_sm_ing ON stock_move(ingredient_id)",
            "CREATE TABLE purchase (id INTEGER PRIMARY KEY AUTOINCREMENT, vendor_id INTEGER, vendor_name TEXT DEFAULT '', at INTEGER, total INTEGER DEFAULT 0, note TEXT DEFAULT '', staff TEXT DEFAULT '', kind TEXT DEFAULT 'BELI')"
        )
    }

    /**
     * Runs on every open, before any create or upgrade work.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        // Foreign key checks stay off, and the schema declares no REFERENCES clauses for them to
        // act on anyway.
        db.setForeignKeyConstraintsEnabled(false)
        // Write-ahead logging lets reads run while a write is in progress, and it keeps -wal and
        // -shm files beside the database file.
        db.enableWriteAheadLogging()
    }

    /**
     * Runs only when the database file does not exist yet. The helper wraps this call in a
     * transaction, so a failure in any statement or in seeding rolls everything back, and creation
     * is tried again on the next open.
     */
    override fun onCreate(db: SQLiteDatabase) {
        SCHEMA.forEach { db.execSQL(it) }
        // Seeding must come after every table exists; the wrapper's lambda returns this same db,
        // so its writes go through the handle used for creation.
        Seed.run(AndroidSqlDb { db })
    }

    /**
     * Only oldVersion drives the steps; newVersion is not read.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Files at version 1 land here and have five old category colours replaced by new ones.
        if (oldVersion < 2) {
            // Warna kategori lama diganti ke varian pastel.
            val map = mapOf(
                "#B4432B" to "#FFAB91",
                "#C8752E" to "#FFE57F",
                "#5E7F3A" to "#B2FF59",
                "#2F6E8A" to "#80D8FF",
                "#8A5A9A" to "#FF80AB"
            )
            // One wrapper is built and reused for all five updates.
            val sql = AndroidSqlDb { db }
            // UPPER(color) is compared with upper-case keys, so stored case does not matter: a
            // category saved as #c8752e becomes #FFE57F, and colours not in the map are left
            // unchanged.
            map.forEach { (from, to) ->
                sql.update("category", cv("color" to to), "UPPER(color)=?", arrayOf(from))
            }
        }
        // Files at version 1 or 2 get the column, and ALTER TABLE fills existing printer rows with
        // the '' default.
        if (oldVersion < 3) {
            // Kolom device untuk printer.
            db.execSQL("ALTER TABLE printer ADD COLUMN device TEXT DEFAULT ''")
        }
    }
}

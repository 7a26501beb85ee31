/*
 * For each counted ingredient, reads the system stock and posts an OPNAME movement of counted
 * minus system stock at zero unit cost, with a note giving the counted quantity.
 */
package com.cyretix.pos.data

import com.cyretix.pos.domain.Money

/** Stok opname (hitung fisik): ganti stok sistem dengan hitungan, catat selisihnya. */
class StockOpnameTx(
    private val counts: Map<Long, Double>,
    private val repo: Repo,
    private val staff: String
) : () -> Any? {
    override fun invoke(): Any? {
        for ((iid, actual) in counts) {
            val sistem = repo.db.scalarDouble("SELECT stock FROM ingredient WHERE id=?", iid)
            // Counting 5 against a system stock of 8 gives −3.
            val selisih = actual - sistem
            repo.moveStock(iid, "OPNAME", selisih, 0.0, "", "Hitung fisik ${Money.qty(actual)}", staff)
        }
        return Unit
    }
}

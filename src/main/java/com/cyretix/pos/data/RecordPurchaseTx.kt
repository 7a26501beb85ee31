/*
 * Records a supplier purchase or return as one purchase header holding the rounded total. Each
 * line then gets a stock movement tagged PO-<header id>. For purchases only, each ingredient's
 * cost_per_unit is first reset to a weighted average of its old and incoming cost.
 */
package com.cyretix.pos.data

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/** Pembelian / retur ke pemasok: catat mutasi stok, perbarui HPP rata-rata tertimbang saat pembelian. */
class RecordPurchaseTx(
    private val lines: List<Repo.PurchaseLine>,
    private val retur: Boolean,
    private val repo: Repo,
    private val vendor: Vendor?,
    private val note: String,
    private val staff: String
) : () -> Any? {
    override fun invoke(): Any? {
        // For example, 2.5 × 1000 + 1 × 333.4 = 2833.4, which rounds to 2833.
        val total = lines.sumOf { it.qty * it.unitCost }.roundToLong()
        val kind = if (retur) "RETUR" else "BELI"
        val pid = repo.db.insert(
            "purchase", cv(
                "vendor_id" to vendor?.id, "vendor_name" to (vendor?.name ?: ""),
                "at" to repo.now(), "total" to total, "note" to note, "staff" to staff, "kind" to kind
            )
        )
        for (l in lines) {
            if (!retur) {
                // HPP rata-rata tertimbang
                val cur = Cur(repo.db.query("SELECT stock, cost_per_unit FROM ingredient WHERE id=?", l.ingredient.id))
                val rows = ArrayList<Pair<Double, Double>>(cur.count)
                while (cur.moveToNext()) rows.add(cur.getDouble(0) to cur.getDouble(1))
                // An ingredient with no row skips both the cost update and the stock movement for
                // that line.
                val (stokLama, hppLama) = rows.firstOrNull() ?: continue
                // Negative stock counts as zero, so 10 on hand at 1000 plus 5 bought at 1300 gives
                // (10000 + 6500) / 15 = 1100.
                val stokBaru = stokLama.coerceAtLeast(0.0)
                val hppBaru = if (stokBaru + l.qty > 0)
                    ((hppLama * stokBaru) + (l.qty * l.unitCost)) / (stokBaru + l.qty) else l.unitCost
                repo.db.update("ingredient", cv("cost_per_unit" to hppBaru), "id=?", arrayOf(l.ingredient.id.toString()))
            }
            repo.moveStock(
                l.ingredient.id, kind, if (retur) -l.qty else l.qty, l.unitCost, "PO-$pid", note, staff
            )
        }
        return Unit
    }
}

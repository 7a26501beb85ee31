/*
 * Stores one expense row and, when fromDrawer is set and a current shift exists, ties it to that
 * shift and logs an OUT cash move for the amount, returning Unit; otherwise it returns null.
 */
package com.cyretix.pos.data

/** Pengeluaran (dicatat ke laci jika diambil dari laci & shift terbuka). */
class AddExpenseTx(
    private val fromDrawer: Boolean,
    private val repo: Repo,
    private val category: String,
    private val name: String,
    private val amount: Long,
    private val staff: String,
    private val note: String
) : () -> Any? {
    override fun invoke(): Any? {
        val sh = if (fromDrawer) repo.currentShift() else null
        repo.db.insert(
            "expense", cv(
                "category" to category, "name" to name, "amount" to amount,
                "at" to repo.now(), "staff" to staff, "note" to note,
                "from_drawer" to (sh != null), "shift_id" to sh?.id
            )
        )
        // If fromDrawer is set but there is no shift, from_drawer is saved as false and shift_id
        // as null.
        if (sh != null) {
            repo.addCashMoveRaw(sh.id, "OUT", amount, "Pengeluaran: $name", staff)
            return Unit
        }
        return null
    }
}

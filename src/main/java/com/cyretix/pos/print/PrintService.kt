/*
 * Builds ESC/POS byte streams for customer receipts, kitchen tickets, printer tests, shift reports
 * and sales reports, and sends them to configured printers through Transport. Each public print
 * function loads its printer and data from Repo, then gives sendCopies a builder lambda that takes
 * the printer's column width. sendCopies runs that lambda and sends its bytes once per copy, and
 * turns any thrown error into a message. Single-printer functions return null on success or an
 * error string; kitchen returns one error string per failed printer.
 */
package com.cyretix.pos.print

import android.content.Context
import com.cyretix.pos.data.Company
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Payment
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterKind
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money

/**
 * Stateless: every function takes its context, repo and data as parameters, so calls need no setup
 * order.
 */
object PrintService {

    /** Kirim ke printer, ulang sebanyak p.copies (1–5). Kembalikan pesan error, null kalau sukses. */
    private suspend fun sendCopies(ctx: Context, p: Printer, build: (width: Int) -> ByteArray): String? {
        return try {
            // Clamps the configured count, so 0 prints one copy and 8 prints five.
            val n = p.copies.coerceIn(1, 5)
            // build runs again for each copy. If one send throws, the copies already sent stay
            // printed, the rest are skipped and the message is returned.
            repeat(n) { Transport.send(ctx, p, build(p.width)) }
            null
        } catch (e: Throwable) {
            "${p.name}: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // ─── Header umum ────────────────────────────────────────────────

    private fun EscPos.header(co: Company) {
        // Only receiptBytes uses this header; address and phone lines are left out when blank.
        center(co.name, double = true, bold = true)
        if (co.address.isNotBlank()) center(co.address)
        if (co.phone.isNotBlank()) center("Telp ${co.phone}")
        divider()
    }

    // ─── Struk pelanggan ────────────────────────────────────────────

    /** Bentuk byte struk. `bill` = tagihan (belum lunas). */
    fun receiptBytes(
        width: Int, co: Company, o: Order, items: List<OrderItem>,
        pays: List<Payment>, reprint: Boolean, bill: Boolean,
    ): ByteArray = EscPos(width).apply {
            header(co)
            // At most one banner is printed, with VOID first, then bill, then reprint, so a
            // reprinted void shows only the void banner.
            when {
                o.status == "VOID" -> center("*** VOID / REFUND ***", bold = true)
                bill -> center("TAGIHAN (BELUM LUNAS)", bold = true)
                reprint -> center("** CETAK ULANG **")
            }
            lr("No", o.number)
            // Unpaid orders such as bills have no paidAt, so the creation time is shown instead.
            lr("Waktu", Fmt.dateTime(o.paidAt ?: o.createdAt))
            // For a dine-in order at table "5" this gives the type label followed by " - Meja 5".
            lr("Tipe", o.type.label + if (o.type == OrderType.DINE_IN) " - Meja ${o.tableName}" else "")
            if (o.type == OrderType.DINE_IN) lr("Tamu", "${o.guests} org")
            if (o.tabName.isNotBlank()) lr("Tab", o.tabName)
            if (o.customerName.isNotBlank()) lr("Pelanggan", o.customerName)
            if (o.type == OrderType.DELIVERY) {
                if (o.customerPhone.isNotBlank()) lr("HP", o.customerPhone)
                if (o.address.isNotBlank()) EscPos.wrap("Alamat: ${o.address}", width).forEach { line(it) }
            }
            // Falls back to the waiter when no cashier is recorded.
            lr("Kasir", o.cashier.ifBlank { o.waiter })
            divider()

            // Item berstatus 9 tidak dicetak.
            for (item in items.filter { it.status != ItemStatus.VOID }) {
                // Line amount is (price + modTotal) × qty; for example qty 2, price 15000 and
                // modTotal 3000 prints 36000. The item discount is shown on its own line and is
                // not subtracted here.
                lr("${item.qty} ${item.name}", Money.dots((item.price + item.modTotal) * item.qty))
                item.mods.forEach { m -> line("   + ${m.name}${if (m.price > 0) " (${Money.dots(m.price)})" else ""}") }
                if (item.discAmt > 0) lr("   Diskon", "-${Money.dots(item.discAmt)}")
                // The unit price line appears only for quantities above one, because for qty 1 it
                // would repeat the line amount.
                if (item.qty > 1) line("   @${Money.dots(item.price + item.modTotal)}")
            }
            divider()

            lr("Subtotal", Money.dots(o.subtotal))
            if (o.discAmt > 0) lr("Diskon ${o.discName}", "-${Money.dots(o.discAmt)}")
            if (o.serviceAmt > 0) lr("Service ${Fmt.pct(o.serviceRate)}", Money.dots(o.serviceAmt))
            if (o.taxAmt > 0) lr("${co.taxName} ${Fmt.pct(o.taxRate)}${if (o.taxIncluded) " (termasuk)" else ""}", Money.dots(o.taxAmt))
            if (o.deliveryFee > 0) lr("Ongkir", Money.dots(o.deliveryFee))
            // Compares against zero rather than greater than zero, so negative rounding is printed
            // too.
            if (o.rounding != 0L) lr("Pembulatan", Money.dots(o.rounding))
            // Bold and tall are switched off again right after TOTAL, so the lines below print at
            // normal size.
            bold(true).tall(true); lr("TOTAL", Money.rp(o.total)); tall(false).bold(false)

            // Bills leave out payments and change because nothing has been paid yet.
            if (!bill) {
                // Shows the tendered amount when one was recorded. For example, 100000 tendered
                // against 86000 prints 100000, and the change line below shows the difference.
                for (p in pays) lr(p.methodName, Money.dots(if (p.tendered > 0) p.tendered else p.amount))
                if (o.change > 0) lr("Kembali", Money.dots(o.change))
            }
            if (o.pointsEarned > 0) lr("Poin didapat", "+${o.pointsEarned}")
            if (o.status == "VOID" && o.voidReason.isNotBlank()) line("Alasan: ${o.voidReason}")

            divider()
            if (co.footer.isNotBlank()) center(co.footer)
            cut()
        }.bytes()

    /** Cetak struk pelanggan. `bill` = cetak tagihan (belum lunas). */
    suspend fun receipt(
        ctx: Context, repo: Repo, orderId: Long,
        reprint: Boolean = false, bill: Boolean = false, openDrawer: Boolean = false,
    ): String? {
        // Lookups stop at the first missing piece, and its message is returned without printing
        // anything.
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        val order = repo.order(orderId) ?: return "Order tidak ditemukan"
        val co = repo.company()
        val items = repo.orderItems(orderId)
        val pays = repo.payments(orderId)

        return sendCopies(ctx, p) { width ->
            val body = receiptBytes(width, co, order, items, pays, reprint, bill)
            // The drawer kick is added only when the caller asks for it and the printer allows it.
            // Because it sits inside the builder, it is part of every copy.
            if (openDrawer && p.openDrawer) EscPos(width).drawer().bytes() + body else body
        }
    }

    /** Buka kasir saja. */
    suspend fun openDrawer(ctx: Context, repo: Repo): String? {
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        return try {
            // Sends a single drawer command and ignores the printer's copies setting.
            Transport.send(ctx, p, EscPos(p.width).drawer().bytes()); null
        } catch (e: Throwable) { e.message ?: e.javaClass.simpleName }
    }

    // ─── Struk dapur ────────────────────────────────────────────────

    /** Bentuk byte tiket dapur untuk satu printer. */
    fun kitchenBytes(width: Int, printerName: String, o: Order, items: List<OrderItem>, reprint: Boolean): ByteArray =
        EscPos(width).apply {
            // The printer name heads the ticket so staff can tell which station it belongs to;
            // reprints are prefixed with "ULANG".
            center(if (reprint) "ULANG - $printerName" else printerName, bold = true)
            val where = when (o.type) {
                OrderType.DINE_IN -> "MEJA ${o.tableName}"
                // Tab orders with no tab name fall back to the order number.
                OrderType.TAB -> "TAB ${o.tabName.ifBlank { o.number }}"
                OrderType.TAKEAWAY -> "TAKE AWAY"
                OrderType.DELIVERY -> "DELIVERY"
            }
            center(where, double = true, bold = true)
            // Prints the current print time, not the order time, and each copy is stamped again.
            lr("#${o.number}", Fmt.time(System.currentTimeMillis()))
            line("Oleh: ${o.waiter}")
            divider('=')
            big(true)
            for (item in items) {
                // Wraps at half width, for example 16 columns on a 32-column printer, to match the
                // enlarged text turned on above.
                EscPos.wrap("${item.qty} ${item.name}", width / 2).forEach { line(it) }
            }
            big(false)
            // A second section repeats, at normal size, only the items that have modifiers or
            // notes, so those details stay readable.
            val withNotes = items.filter { it.mods.isNotEmpty() || it.note.isNotBlank() }
            if (withNotes.isNotEmpty()) {
                divider()
                for (item in withNotes) {
                    bold(true).line("${item.qty} ${item.name}").bold(false)
                    item.mods.forEach { m -> line("  + ${m.name}") }
                    if (item.note.isNotBlank()) line("  ! ${item.note}")
                }
            }
            if (o.note.isNotBlank()) { divider(); line("Catatan: ${o.note}") }
            cut()
        }.bytes()

    /** Cetak item ke printer dapur/bar. Item dikelompokkan per printer tujuan. */
    suspend fun kitchen(ctx: Context, repo: Repo, o: Order, items: List<OrderItem>,
                        reprint: Boolean = false): List<String> {
        // Returns early without touching the repo when there is nothing to print.
        if (items.isEmpty()) return emptyList()
        val printers = repo.printersHere().filter { it.active }
        // Default target is the first active kitchen printer, else the first active bar printer,
        // else null.
        val default = printers.firstOrNull { it.kind == PrinterKind.KITCHEN } ?: printers.firstOrNull { it.kind == PrinterKind.BAR }

        // Kelompokkan item per printer.
        val groups = items.groupBy { item ->
            printers.firstOrNull { it.id == item.printerId && it.kind != PrinterKind.RECEIPT } ?: default
        }
        // Items are grouped by their own active non-receipt printer, or by the default when their
        // printerId has no such match.
        val errors = mutableListOf<String>()
        for ((p, group) in groups) {
            // Items with no matching printer and no default are skipped, and no error is added for
            // them.
            if (p == null) continue
            // Each printer gets one ticket holding only its own items; a failure on one printer
            // does not stop the others.
            val err = sendCopies(ctx, p) { width ->
                kitchenBytes(width, p.name.uppercase(), o, group, reprint)
            }
            if (err != null) errors += err
        }
        return errors
    }

    // ─── Tes printer ────────────────────────────────────────────────

    suspend fun test(ctx: Context, p: Printer, co: Company): String? = sendCopies(ctx, p.copy(copies = 1)) { width ->
        EscPos(width).apply {
            // The test forces a single copy with p.copy(copies = 1), whatever the printer's
            // setting.
            center(co.name, double = true, bold = true)
            center("TES PRINTER")
            divider()
            lr("Nama", p.name); lr("Jenis", p.kind); lr("Koneksi", p.conn)
            lr("Alamat", p.address); lr("Lebar", "$width kolom")
            divider()
            // Prints a column ruler; for width 32, "0123456789" repeated 4 times gives 40
            // characters, cut down to 32.
            line("0123456789".repeat(width / 10 + 1).take(width))
            center(Fmt.dateTime(System.currentTimeMillis()))
            cut()
            // The drawer command follows the cut, so a test also checks the drawer when the
            // printer has it enabled.
            if (p.openDrawer) drawer()
        }.bytes()
    }

    // ─── Laporan shift ──────────────────────────────────────────────

    suspend fun shift(ctx: Context, repo: Repo, s: Repo.ShiftSummary): String? {
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        val co = repo.company()
        // Shift reports always print one copy on the receipt printer.
        return sendCopies(ctx, p.copy(copies = 1)) { width ->
            EscPos(width).apply {
                center(co.name, bold = true)
                center("LAPORAN SHIFT #${s.shift.id}", bold = true)
                divider()
                lr("Buka", "${Fmt.dateTime(s.shift.openedAt)} ${s.shift.openedBy}")
                // The closing line appears only once the shift has a closedAt.
                s.shift.closedAt?.let { lr("Tutup", "${Fmt.dateTime(it)} ${s.shift.closedBy}") }
                divider()
                lr("Transaksi", s.orders.toString())
                lr("Total penjualan", Money.dots(s.total))
                for ((m, amt) in s.byMethod) lr("  $m", Money.dots(amt))
                divider()
                lr("Modal awal", Money.dots(s.shift.openingCash))
                lr("Penjualan tunai", Money.dots(s.cashSales))
                lr("Kas masuk", Money.dots(s.cashIn))
                // Amounts come precomputed in the summary; this code only formats them, showing
                // cash out with a minus sign.
                lr("Kas keluar", "-${Money.dots(s.cashOut)}")
                bold(true).lr("Kas seharusnya", Money.dots(s.expected)).bold(false)
                // Counted cash, difference and note print only for closed shifts.
                if (s.shift.closedAt != null) {
                    lr("Kas dihitung", Money.dots(s.shift.counted))
                    bold(true).lr("Selisih", Money.dots(s.shift.diff)).bold(false)
                    if (s.shift.note.isNotBlank()) line("Catatan: ${s.shift.note}")
                }
                cut()
            }.bytes()
        }
    }

    // ─── Laporan harian / periode ───────────────────────────────────

    suspend fun report(ctx: Context, repo: Repo, r: Repo.Report): String? {
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        val co = repo.company()
        // Like the shift report, the sales report prints one copy on the receipt printer.
        return sendCopies(ctx, p.copy(copies = 1)) { width ->
            EscPos(width).apply {
                center(co.name, bold = true)
                center("LAPORAN PENJUALAN", bold = true)
                center("${Fmt.shortDate(r.from)} - ${Fmt.shortDate(r.to)}")
                divider()
                lr("Transaksi", r.orders.toString())
                lr("Tamu", r.guests.toString())
                lr("Penjualan kotor", Money.dots(r.gross))
                lr("Diskon item", "-${Money.dots(r.itemDisc)}")
                lr("Diskon order", "-${Money.dots(r.discount)}")
                lr("Service", Money.dots(r.service))
                lr(co.taxName, Money.dots(r.tax))
                lr("Ongkir", Money.dots(r.delivery))
                lr("Pembulatan", Money.dots(r.rounding))
                bold(true).lr("TOTAL", Money.dots(r.total)).bold(false)
                lr("Rata-rata/struk", Money.dots(r.avgPerOrder))
                lr("Void/refund (${r.voidCount})", Money.dots(r.voidAmount))
                divider()
                bold(true).line("Pembayaran").bold(false)
                // Quantities are converted with toLong, so any fractional part is dropped from the
                // label.
                for (m in r.byPayment) lr("  ${m.label} (${m.qty.toLong()})", Money.dots(m.amount))
                bold(true).line("Kategori").bold(false)
                for (c in r.byCategory) lr("  ${c.label} (${c.qty.toLong()})", Money.dots(c.amount))
                bold(true).line("Menu terlaris").bold(false)
                // Keeps the first 15 entries in the order the report supplies them.
                for (i in r.byItem.take(15)) lr("  ${i.qty.toLong()} ${i.label}", Money.dots(i.amount))
                divider()
                lr("HPP", Money.dots(r.cost))
                lr("Laba kotor", Money.dots(r.grossProfit))
                lr("Pengeluaran", "-${Money.dots(r.expenses)}")
                lr("Gaji (absensi)", "-${Money.dots(r.labor)}")
                bold(true).lr("LABA BERSIH", Money.dots(r.netProfit)).bold(false)
                // The footer carries the time of printing, not the report period.
                center("Dicetak ${Fmt.dateTime(System.currentTimeMillis())}")
                cut()
            }.bytes()
        }
    }
}

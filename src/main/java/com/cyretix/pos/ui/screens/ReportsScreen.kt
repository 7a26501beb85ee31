/*
 * Shows a sales report for a chosen date range and turns the same report into CSV text. The range
 * state is handed to `load` with the repository query, and the loaded report then drives
 * everything else: tiles, a summary ledger, breakdown cards, bar charts, and the print and CSV
 * export actions. Profit, cost and expense figures appear only when
 * `App.has(Feature.PROFIT_REPORT)` holds, and the CSV button appears only with
 * `Feature.CSV_EXPORT`. `isWide` switches the layout between two side-by-side columns and a single
 * stacked column. `csv` writes the summary figures first, then one block per breakdown list.
 */
package com.cyretix.pos.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.license.Feature
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Empty
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.RangeBar
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.StatTile
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rangeOf
import kotlinx.coroutines.launch

@Composable
fun ReportsSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // `range` is a pair of bounds, starts at today's range, and is replaced only by the `RangeBar`
    // callback below.
    var range by remember { mutableStateOf(rangeOf(Range.TODAY)) }
    // `report.value` stays null until the query delivers, so every action and the whole body below
    // check it before use.
    val report = load(range) { App.repo.report(range.first, range.second) }
    // The tax label loads separately and falls back to "Pajak" while it is still null.
    val taxName = load { App.repo.company().taxName }
    // The system file picker creates a text/csv document. If the picker returns no uri (for
    // example when it is cancelled), or no report has loaded, nothing is exported.
    val doExport = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        report.value?.let { r -> if (uri != null) scope.launch { exportCsv(scope, ctx, uri, r) } }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader(
            "Laporan",
            report.value?.let { "${Fmt.shortDate(it.from)} – ${Fmt.shortDate(it.to)}" }
        ) {
            // Printing uses whichever report is loaded at click time and does nothing before the
            // first load.
            GhostButton("Cetak", icon = Icons.Default.Print) { report.value?.let { r -> scope.launch { printReport(scope, ctx, r) } } }
            if (App.has(Feature.CSV_EXPORT)) GhostButton("CSV", icon = Icons.Default.Download) { doExport.launch("laporan-${Fmt.fileStamp()}.csv") }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            RangeBar { range = it }
            Spacer(Modifier.height(10.dp))
            // Tiles, summary and charts all render only after a report exists, so an unloaded
            // report leaves just the header and range bar.
            report.value?.let { r ->
                val pro = App.has(Feature.PROFIT_REPORT)
                // The list has three base tiles, plus three profit tiles on Pro plans. That gives
                // 3 or 6 tiles, and `Tiles` lays them out two or three per row.
                Tiles(
                    listOf(
                        Triple("Penjualan", Money.rp(r.total), C.brass),
                        Triple("Transaksi", "${r.orders} · rata2 ${Money.rp(r.avgPerOrder)}", C.ink),
                        Triple("Tamu", r.guests.toString(), C.ink),
                    ) + if (pro) listOf(
                        Triple("Laba kotor", Money.rp(r.grossProfit), C.green),
                        Triple("Pengeluaran + gaji", Money.rp(r.expenses + r.labor), C.red),
                        Triple("Laba bersih", Money.rp(r.netProfit), if (r.netProfit >= 0) C.green else C.red),
                    ) else emptyList()
                )
                val wide = isWide()
                // `summary` and `charts` are kept as composable lambdas so the same content can be
                // placed in two columns or stacked, depending on `wide`.
                val summary: @Composable () -> Unit = {
                    SectionLabel("Ringkasan")
                    Panel {
                        // The ledger runs from gross sales, through item and order discounts,
                        // service, tax, delivery and rounding, down to the total received.
                        KV("Penjualan kotor", Money.rp(r.gross))
                        KV("Diskon item", neg(r.itemDisc))
                        KV("Subtotal", Money.rp(r.subtotal))
                        KV("Diskon order", neg(r.discount))
                        KV("Service", Money.rp(r.service))
                        KV(taxName.value ?: "Pajak", Money.rp(r.tax))
                        KV("Ongkir", Money.rp(r.delivery))
                        KV("Pembulatan", Money.rp(r.rounding))
                        KV("Total diterima", Money.rp(r.total), bold = true, valueColor = C.brass)
                        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = C.line)
                        if (pro) {
                            KV("HPP (modal menu)", Money.rp(r.cost))
                            KV("Pengeluaran", Money.rp(r.expenses))
                            KV("Gaji dari absensi", Money.rp(r.labor))
                        } else {
                            Text(
                                "Laporan laba, HPP & pengeluaran tersedia di paket Pro / Premium.",
                                color = C.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The void/refund line is shown on every plan, with its count in the
                        // label.
                        KV("Void / refund (${r.voidCount})", Money.rp(r.voidAmount), valueColor = C.red)
                    }
                    RowsCard("Pembayaran", r.byPayment, countLabel = "trx")
                    RowsCard("Tipe order", r.byType, countLabel = "trx")
                    RowsCard("Per kasir", r.byStaff, countLabel = "trx")
                    RowsCard("Pengeluaran per kategori", r.byExpense, countLabel = "x")
                }
                val charts: @Composable () -> Unit = {
                    SectionLabel("Penjualan per jam")
                    Panel { Bars(r.byHour) }
                    if (r.byDay.size > 1) {
                        SectionLabel("Penjualan per hari")
                        // Day labels are cut to their last five characters so they fit the 40 dp
                        // bar columns.
                        Panel { Bars(r.byDay.map { it.copy(label = it.label.takeLast(5)) }) }
                    }
                    RowsCard("Kategori", r.byCategory, countLabel = "porsi")
                    SectionLabel("Menu")
                    Panel {
                        if (r.byItem.isEmpty()) Text("Belum ada penjualan", color = C.faint)
                        r.byItem.forEach {
                            // `extra` is treated as the item's cost, matching the HPP column that
                            // `csv` writes for menu rows.
                            val profit = it.amount - it.extra
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The quantity is truncated to a whole number for display, so 2.5
                                // portions shows as "2×".
                                Text("${it.qty.toLong()}×", modifier = Modifier.width(44.dp), color = C.muted)
                                Text(it.label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(Money.rp(it.amount), fontWeight = FontWeight.SemiBold)
                                    if (it.amount > 0 && pro) {
                                        // This is integer division, so the percentage truncates.
                                        // For example, profit 12,345 on amount 50,000 gives
                                        // 1,234,500 / 50,000 = 24, not 24.69. The `amount > 0`
                                        // guard prevents division by zero.
                                        val pct = profit * 100 / it.amount
                                        Text("laba ${Money.rp(profit)} · $pct%", color = C.green, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                    if (r.voidItems.isNotEmpty()) RowsCard("Item dibatalkan", r.voidItems, countLabel = "porsi", color = C.red)
                }
                // On wide screens, summary and charts each take half the width.
                if (wide) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column(Modifier.weight(1f)) { summary() }
                    Column(Modifier.weight(1f)) { charts() }
                } else {
                    summary()
                    charts()
                }
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Positive values get a leading minus sign to read as deductions. Zero and negative values are
 * formatted unchanged.
 */
private fun neg(v: Long) = if (v > 0) "-${Money.rp(v)}" else Money.rp(v)

/**
 * Each row shows label, count and amount, over a thin bar whose width is the row's amount relative
 * to the largest amount in the list.
 */
@Composable
fun RowsCard(title: String, rows: List<Repo.Row>, countLabel: String, color: Color = C.ink) {
    SectionLabel(title)
    Panel {
        if (rows.isEmpty()) Text("Tidak ada data", color = C.faint)
        // The divisor is at least 1, so an empty list or all-zero amounts cannot divide by zero.
        val top = (rows.maxOfOrNull { it.amount } ?: 1L).coerceAtLeast(1L)
        rows.forEach { r ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${r.qty.toLong()} $countLabel", color = C.muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(10.dp))
                    Text(Money.rp(r.amount), color = color, fontWeight = FontWeight.SemiBold)
                }
                Box(Modifier.fillMaxWidth().height(4.dp).background(C.surface2, RoundedCornerShape(2.dp))) {
                    // The width fraction is clamped to [0.02, 1] so zero or negative rows still
                    // show a sliver. For example, 300 against a top of 1,200 fills 25%.
                    Box(Modifier.fillMaxWidth((r.amount.toFloat() / top).coerceIn(0.02f, 1f)).fillMaxHeight().background(C.brick, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}

/** Key figures as tiles: three a row on a wide screen, two on a phone. */
@Composable
fun Tiles(tiles: List<Triple<String, String, Color>>) {
    val perRow = if (isWide()) 3 else 2
    tiles.chunked(perRow).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, value, color) -> StatTile(label, value, Modifier.weight(1f), color = color) }
            // Spacers pad a short last row so its tiles keep the same width as full rows. For
            // example, 5 tiles on a wide screen give rows of 3 and 2, plus one spacer.
            repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Draws vertical bars scaled to the largest amount, in a row that scrolls horizontally when there
 * are many entries.
 */
@Composable
fun Bars(rows: List<Repo.Row>, height: Int = 150) {
    if (rows.isEmpty()) { Empty("Belum ada data"); return }
    // `maxOf` cannot throw here because empty lists returned above. The floor of 1 keeps the
    // divisor nonzero when every amount is zero or negative.
    val top = rows.maxOf { it.amount }.coerceAtLeast(1)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        rows.forEach { r ->
            Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(compact(r.amount), color = C.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                // Bar height is `height * amount / top` in dp with a minimum of 2. For example,
                // 150 × 400,000 / 1,200,000 gives 50 dp.
                Box(
                    Modifier.width(26.dp).height((height * r.amount / top).toInt().coerceAtLeast(2).dp)
                        .background(C.brick, RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                )
                Text(r.label, color = C.faint, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

/**
 * Millions show one decimal with "jt", e.g. 2,400,000 becomes "2.4jt", with the separator
 * following the default locale. Thousands are floored with "rb", e.g. 15,900 becomes "15rb".
 * Smaller and negative values print as plain numbers.
 */
private fun compact(v: Long): String = when {
    v >= 1_000_000 -> "%.1fjt".format(v / 1_000_000.0)
    v >= 1_000 -> "${v / 1_000}rb"
    else -> v.toString()
}

// Every cell is quoted, with inner quotes doubled.
internal fun csv(r: Repo.Report): String {
    val sb = StringBuilder()
    // Each call appends one CSV record, converting any cell through `toString`, so numbers are
    // written raw rather than as money text.
    fun line(vararg cells: Any): StringBuilder =
        sb.append(cells.joinToString(",") { "\"" + it.toString().replace("\"", "\"\"") + "\"" }).append('\n')
    // Each block starts with a blank line to separate sections, then a header row and one record
    // per row.
    fun block(title: String, rows: List<Repo.Row>, withCost: Boolean = false) {
        sb.append('\n')
        // Spreading an empty array keeps the header at three cells. With `withCost`, the HPP and
        // Laba headers are added.
        line(title, "Jumlah", "Nilai", *(if (withCost) arrayOf("HPP", "Laba") else arrayOf<Any>()))
        for (row in rows) {
            if (withCost) {
                line(row.label, row.qty, row.amount, row.extra, row.amount - row.extra)
                // `continue` skips the three-cell record, so cost rows are written only once, with
                // five cells.
                continue
            }
            line(row.label, row.qty, row.amount)
        }
    }
    // The summary records are written whatever the plan, including profit and cost. The tax label
    // is always "Pajak" here, not the company's tax name.
    line("Laporan", Fmt.shortDate(r.from), Fmt.shortDate(r.to))
    line("Transaksi", r.orders)
    line("Tamu", r.guests)
    line("Penjualan kotor", r.gross)
    line("Diskon item", r.itemDisc)
    line("Diskon order", r.discount)
    line("Service", r.service)
    line("Pajak", r.tax)
    line("Ongkir", r.delivery)
    line("Pembulatan", r.rounding)
    line("Total", r.total)
    line("HPP", r.cost)
    line("Laba kotor", r.grossProfit)
    line("Pengeluaran", r.expenses)
    line("Gaji", r.labor)
    line("Laba bersih", r.netProfit)
    line("Void/refund", r.voidAmount)
    block("Pembayaran", r.byPayment)
    block("Tipe order", r.byType)
    block("Kategori", r.byCategory)
    // Only the menu block carries cost and profit columns, where profit is computed as amount
    // minus `extra`.
    block("Menu", r.byItem, true)
    block("Kasir", r.byStaff)
    block("Per jam", r.byHour)
    block("Per hari", r.byDay)
    block("Pengeluaran", r.byExpense)
    block("Item batal", r.voidItems)
    return sb.toString()
}

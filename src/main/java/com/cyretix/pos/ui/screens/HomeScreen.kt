/*
 * Renders the point-of-sale home dashboard for the current day. It loads the day's report, open
 * orders, low-stock items, waiting reservations, the current cash shift and company details
 * through load, then shows a greeting header, summary tiles and two groups of panels. One
 * timestamp taken at composition sets the day window, the header date and each order's age. All
 * navigation goes out through the openOrder and go callbacks the caller passes in.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import java.util.Calendar

@Composable
fun HomeSection(openOrder: (Long) -> Unit, go: (Section) -> Unit) {
    // Captured once per composition, so the day range, header date and order ages all use the same
    // instant.
    val now = System.currentTimeMillis()
    // The first and second values are the bounds passed to both the report and the reservations
    // queries.
    val range = Repo.dayRange(now)
    // Each loaded value may be null before it arrives, so every use below falls back to zero, an
    // empty list or a placeholder.
    val report = load { App.repo.report(range.first, range.second) }
    val open = load { App.repo.openOrders() }
    val low = load { App.repo.lowStock() }
    // only reservations still waiting (status 0)
    val reservations = load { App.repo.reservations(range.first, range.second).filter { it.status == 0 } }
    val shift = load { App.repo.currentShift() }
    val company = load { App.repo.company() }

    // The hour comes from the device clock. For example, hour 13 falls in 11..14 and gives
    // "Selamat siang", while hours 19 to 23 and 0 to 3 fall to the else branch.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val greet = when (hour) { in 4..10 -> "Selamat pagi"; in 11..14 -> "Selamat siang"; in 15..18 -> "Selamat sore"; else -> "Selamat malam" }
    // Null becomes an empty list, so the tile count and sum read 0 before the orders load.
    val activeOrders = open.value.orEmpty()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("$greet, ${App.staff}", "${company.value?.name.orEmpty()} · ${Fmt.date(now)}") {
            GhostButton("Meja", icon = Icons.Filled.EventSeat, onClick = { go(Section.TABLES) })
            GhostButton("Take away", icon = Icons.Filled.ShoppingBag, onClick = { go(Section.TAKEAWAY) })
            GhostButton("Delivery", icon = Icons.Filled.DeliveryDining, onClick = { go(Section.DELIVERY) })
        }

        Column(Modifier.padding(horizontal = 16.dp)) {
            // Each Triple holds a tile label, its value text and its accent colour. The shift tile
            // is green when a shift is open and red when there is none.
            Tiles(listOf(
                Triple("Penjualan hari ini", Money.rp(report.value?.total ?: 0), C.brass),
                Triple("Transaksi", "${report.value?.orders ?: 0} · rata2 ${Money.rp(report.value?.avgPerOrder ?: 0)}", C.ink),
                Triple("Order berjalan", "${activeOrders.size} · ${Money.rp(activeOrders.sumOf { it.total })}", C.amber),
                Triple("Tamu", "${report.value?.guests ?: 0}", C.ink),
                Triple("Laba kotor", Money.rp(report.value?.grossProfit ?: 0), C.green),
                Triple("Shift kas", shift.value?.let { "Buka sejak ${Fmt.time(it.openedAt)}" } ?: "Belum dibuka",
                    if (shift.value != null) C.green else C.red),
            ))

            val wide = isWide()
            // Both columns are kept as composable lambdas so the same content can be placed side
            // by side or stacked.
            val left = @Composable {
                SectionLabel("Penjualan per jam")
                Panel { Bars(report.value?.byHour.orEmpty()) }
                report.value?.let {
                    // Shows at most six entries, in the order byItem already has.
                    RowsCard("Menu terlaris", it.byItem.take(6), "porsi")
                }
                report.value?.let {
                    RowsCard("Pembayaran", it.byPayment, "trx")
                }
            }
            val right = @Composable {
                SectionLabel("Order berjalan")
                Panel {
                    if (activeOrders.isEmpty()) Text("Tidak ada order terbuka", color = C.faint)
                    // Caps the list at eight rows, while the tile above counts and sums every open
                    // order.
                    activeOrders.take(8).forEach { o ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Text(o.title, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                            // minutes since the order was created
                            Text(Fmt.duration((now - o.createdAt) / 60_000), color = C.muted)
                            Spacer(Modifier.padding(horizontal = 6.dp)); Text(Money.rp(o.total), color = C.brass)
                        }
                    }
                    // Opens the first order in the list's own order, not the oldest by any check
                    // made here.
                    if (activeOrders.isNotEmpty()) GhostButton("Buka order pertama") { openOrder(activeOrders.first().id) }
                }
                SectionLabel("Reservasi hari ini")
                Panel {
                    val resv = reservations.value.orEmpty()
                    if (resv.isEmpty()) Text("Tidak ada reservasi menunggu", color = C.faint)
                    resv.forEach { r ->
                        KV("${Fmt.time(r.at)}  ${r.name} (${r.guests})",
                            if (r.tableName.isBlank()) "-" else "Meja ${r.tableName}")
                    }
                }
                // While loading this list is empty, so the panel briefly reads "Semua stok aman".
                val lowItems = low.value.orEmpty()
                SectionLabel("Stok menipis")
                Panel {
                    if (lowItems.isEmpty()) Text("Semua stok aman", color = C.green)
                    lowItems.forEach {
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Text(it.name, Modifier.weight(1f))
                            Pill("${Money.qty(it.stock)} / min ${Money.qty(it.minStock)} ${it.unit}", C.red)
                        }
                    }
                    if (lowItems.isNotEmpty()) GhostButton("Ke inventori") { go(Section.INVENTORY) }
                }
            }
            // Weights 1.2 and 1 give the left column about 55 percent of the width (1.2 / 2.2).
            // Narrow screens stack left above right.
            if (wide) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1.2f)) { left() }; Column(Modifier.weight(1f)) { right() }
            } else { left(); right() }

            Spacer(Modifier.height(32.dp))
            Text("RyPOS · offline · data tersimpan di perangkat ini",
                style = MaterialTheme.typography.bodySmall, color = C.faint)
            Spacer(Modifier.height(16.dp))
        }
    }
}

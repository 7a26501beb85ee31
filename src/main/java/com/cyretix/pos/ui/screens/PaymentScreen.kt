/*
 * Lets a cashier settle one order by adding tenders (method plus amount) until nothing remains
 * due, then records the payment off the main thread and shows the outcome. The order, payment
 * methods, company, current shift, customer and member point value are loaded from the repository.
 * The tender list, chosen method, typed amount and paid result are remembered state that drives
 * every recomposition. Choosing a method pre-fills the amount, and tender() clamps it and appends
 * a tender, after which remaining and change are recomputed. Once the pay action sets paid, the
 * right column shows only the summary, and the back and remove buttons are hidden.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.PayType
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.ChoiceRow
import com.cyretix.pos.ui.Empty
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Payment of a bill with one or more tenders; afterwards the change, the receipt and the drawer. */
@Composable
fun PaymentScreen(orderId: Long, onBack: () -> Unit, onDone: () -> Unit) {
    val repo = App.repo
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val order by load(orderId) { repo.order(orderId) }
    val methods by load { repo.paymentMethods(activeOnly = true) }
    val company by load { repo.company() }
    val shift by load { repo.currentShift() }
    val customer by load(order?.customerId) { repo.customer(order?.customerId) }
    // Falls back to 100 per point when there is no member type or it has no point value; it is
    // reloaded whenever the customer's member type id changes.
    val pointValue by load(customer?.memberTypeId) { repo.memberType(customer?.memberTypeId)?.pointValue ?: 100L }
    val tenders = remember { mutableStateListOf<Repo.Tender>() }
    var method by remember { mutableStateOf<PaymentMethod?>(null) }
    var amount by remember { mutableStateOf(0L) }
    var paid by remember { mutableStateOf<Order?>(null) }

    // All remembered state is declared above this early return, so it persists while the order is
    // still loading.
    val o = order ?: return Empty("Memuat tagihan…")
    // Clamped at zero, so overpaying cash never gives a negative balance; total 85,000 with
    // tenders of 50,000 and 35,000 leaves 0.
    val remaining = (o.total - tenders.sumOf { it.amount }).coerceAtLeast(0)
    // Only cash tenders can have tendered above amount, so change comes from cash alone; cash of
    // 100,000 against 85,000 remaining gives amount 85,000, tendered 100,000 and change 15,000.
    val change = tenders.sumOf { it.tendered } - tenders.sumOf { it.amount }
    // What a member may spend from the deposit or in points, less what the tenders already take.
    fun limit(m: PaymentMethod): Long = when (m.type) {
        // Deposit still spendable is the customer's deposit minus deposit tenders already in the
        // list, or 0 with no customer.
        PayType.DEPOSIT -> (customer?.deposit ?: 0) - tenders.filter { it.method.type == PayType.DEPOSIT }.sumOf { it.amount }
        // Points convert to money at pointValue each; 250 points at 100 gives 25,000, less points
        // tenders already added.
        PayType.POINTS -> (customer?.points ?: 0) * (pointValue ?: 100L) - tenders.filter { it.method.type == PayType.POINTS }.sumOf { it.amount }
        else -> Long.MAX_VALUE
    }
    // Cash may be more than the bill (the rest is change); other methods pay at most what is left.
    fun tender(m: PaymentMethod, given: Long) {
        // Cash has no limit, so part is min(given, remaining). Other methods are also capped by
        // limit(), and any excess typed for them is dropped rather than turned into change.
        val part = minOf(given, remaining, limit(m))
        // A part of zero or less, for example when nothing remains due, adds no tender. Cash
        // records the full given sum as tendered so that change can be derived.
        if (part > 0) tenders.add(Repo.Tender(m, part, if (m.type == PayType.CASH) given else part))
        // Clears the selection after every call, even when nothing was added.
        method = null; amount = 0
    }
    // Deposit and points only appear for a customer with a positive limit, so they drop out of the
    // list once used up.
    val usable = methods.orEmpty().filter {
        (it.type != PayType.DEPOSIT && it.type != PayType.POINTS) || (customer != null && limit(it) > 0)
    }
    // While company is still loading, the shift check does not block payment.
    val needShift = company?.requireShift == true && shift == null

    Column(Modifier.fillMaxSize()) {
        PageHeader("Pembayaran ${o.title}", o.number) { if (paid == null) GhostButton("Kembali", onClick = onBack) }
        Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                Panel {
                    KV("Subtotal", Money.rp(o.subtotal))
                    if (o.discAmt > 0) KV("Diskon ${o.discName}", "-${Money.rp(o.discAmt)}", valueColor = C.red)
                    if (o.serviceAmt > 0) KV("Service", Money.rp(o.serviceAmt))
                    if (o.taxAmt > 0) KV(company?.taxName ?: "Pajak", Money.rp(o.taxAmt))
                    if (o.deliveryFee > 0) KV("Ongkir", Money.rp(o.deliveryFee))
                    if (o.rounding != 0L) KV("Pembulatan", Money.rp(o.rounding))
                    HorizontalDivider(color = C.line)
                    KV("Total tagihan", Money.rp(o.total), bold = true, valueColor = C.brass)
                    customer?.let { KV("Pelanggan", "${it.name} · deposit ${Money.rp(it.deposit)} · ${it.points} poin") }
                }
                SectionLabel("Pembayaran")
                Panel {
                    if (tenders.isEmpty()) Text("Belum ada pembayaran", color = C.faint)
                    // Removing a tender by its index raises remaining again and can bring deposit
                    // or points back into the usable list.
                    tenders.forEachIndexed { i, t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(t.method.name, Modifier.weight(1f))
                            Text(Money.rp(t.tendered), fontWeight = FontWeight.SemiBold)
                            if (paid == null) IconButton({ tenders.removeAt(i) }) { Icon(Icons.Filled.Close, "Hapus ${t.method.name}") }
                        }
                    }
                    HorizontalDivider(color = C.line)
                    if (remaining > 0) KV("Kurang", Money.rp(remaining), bold = true, valueColor = C.red)
                    else KV("Kembali", Money.rp(change), bold = true, valueColor = C.green)
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).widthIn(max = 560.dp)) {
                // Copying into a local val lets the delegated state be smart-cast to non-null
                // below.
                val done = paid
                if (done != null) {
                    Panel(color = C.surface) {
                        Text("Lunas", style = MaterialTheme.typography.headlineSmall, color = C.green, fontWeight = FontWeight.Bold)
                        KV("Dibayar", Money.rp(done.paid))
                        KV("Kembali", Money.rp(done.change), bold = true, valueColor = C.green)
                        if (done.pointsEarned > 0) KV("Poin didapat", "+${done.pointsEarned}")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GhostButton("Cetak struk", icon = Icons.Filled.Print) { scope.launch { printPaymentReceipt(scope, ctx, repo, done) } }
                        PrimaryButton("Selesai", color = C.payGreen, onClick = onDone)
                    }
                    // After payment, this skips the method picker and pay button for the rest of
                    // the column.
                    return@Column
                }
                SectionLabel("Metode")
                ChoiceRow {
                    // Selecting a method pre-fills the largest amount it can pay: remaining,
                    // capped by its limit.
                    usable.forEach { m -> Choice(m.name, method == m) { method = m; amount = minOf(remaining, limit(m)) } }
                }
                method?.let { m ->
                    MoneyField(if (m.type == PayType.CASH) "Uang diterima" else "Jumlah", amount) { amount = it }
                    if (m.type == PayType.CASH) ChoiceRow {
                        // Each quick-cash suggestion from Calc.quickCash(remaining) adds a tender
                        // at once with that value, skipping the amount field.
                        Calc.quickCash(remaining).forEach { v -> Choice(Money.dots(v), false) { tender(m, v) } }
                    }
                    // Disabled once nothing remains, so no extra tenders can be added after the
                    // bill is covered.
                    PrimaryButton("Tambah ${m.name}", enabled = amount > 0 && remaining > 0) { tender(m, amount) }
                }
                if (needShift) Text("Buka shift kas dulu sebelum menerima pembayaran.", Modifier.padding(vertical = 8.dp), color = C.red)
                PrimaryButton("Bayar ${Money.rp(o.total)}", Modifier.fillMaxWidth().padding(top = 12.dp), color = C.payGreen,
                    enabled = remaining == 0L && tenders.isNotEmpty() && !needShift) {
                    scope.launch {
                        // payOrder runs on the IO dispatcher with the live tender list. Its result
                        // is assigned to paid back on the launching scope, which switches the
                        // screen to the paid view.
                        val result = withContext(Dispatchers.IO) { payOrder(repo, orderId, tenders) }
                        paid = result
                        App.bump()
                        // Reads the company setting at the moment of payment, so this auto-print
                        // is independent of the manual print button.
                        if (company?.autoPrintReceipt == true) printPaymentReceipt(scope, ctx, repo, result)
                        // The drawer opens only if at least one cash tender's method has
                        // openDrawer set. Non-cash tenders never open it.
                        if (tenders.any { it.method.type == PayType.CASH && it.method.openDrawer }) openCashDrawer(scope, ctx, repo)
                    }
                }
            }
        }
    }
}

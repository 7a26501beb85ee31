package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.PageHeader

// jak koma dan titik keduanya dianggap pemisah desimal
private fun num(s: String): Double = s.replace(',', '.').toDoubleOrNull() ?: 0.0

// Inventory section: a page header, a scrollable row of tabs, and the content of the selected tab.
@Composable
fun InventorySection() {
    // Saveable so the selected tab survives rotation and activity recreation. Starts on the first
    // tab, stock.
    val tab = rememberSaveable { mutableStateOf(0) }
    val tabs = listOf("Stok bahan", "Resep menu", "Pembelian", "Stok opname", "Mutasi", "Vendor")
    Column(Modifier.fillMaxSize()) {
        PageHeader(
            "Inventori",
            "Stok bahan otomatis berkurang sesuai resep setiap order lunas",
        )
        // selectedTabIndex must stay within tabs, or the indicator has no tab to mark.
        ScrollableTabRow(selectedTabIndex = tab.value, containerColor = C.bg, edgePadding = 16.dp) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(t) })
            }
        }
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
            // Each branch index must match the position of its title in tabs, so reordering one
            // list means reordering the other. A value outside 0..5 shows an empty box.
            when (tab.value) {
                0 -> StockTab()
                1 -> RecipeTab()
                2 -> PurchaseTab()
                3 -> OpnameTab()
                4 -> MovesTab()
                5 -> VendorTab()
            }
        }
    }
}

/*
 * Drives the inventory screens of the real activity on AppTest's fresh seeded database after a PIN
 * login, then checks numbers in App.repo rather than on screen. Each test opens one tab, fills
 * forms by field label and waits with until for the database to change. Covered: a new ingredient
 * and a purchase averaging its cost, a purchase with no lines, damage, a stock count, a recipe
 * line used by a paid order, and a vendor added and removed.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cyretix.pos.App
import com.cyretix.pos.AppTest
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The six inventory tabs through the real activity. */
@RunWith(RobolectricTestRunner::class)
class InventoryTest : AppTest() {
    /**
     * A getter, so each use reads App.repo anew after AppTest's reset.
     */
    private val repo get() = App.repo
    /**
     * single fails if the search matches no ingredient or more than one.
     */
    private fun ingredient(name: String) = repo.ingredients(name).single()
    private fun tab(name: String) {
        // Logs in with PIN 1234, opens Inventori from the menu and waits for its first tab before
        // switching.
        login("1234")
        ui.onNodeWithContentDescription("Menu").performClick()
        click("Inventori")
        until { shows("Stok bahan") }
        click(name)
        ui.waitForIdle()
    }

    @Test fun aNewIngredientThenAPurchaseRaisesItsStockAndCost() {
        tab("Stok bahan")
        click("Bahan baru")
        input("Nama bahan", "Kopi bubuk")
        input("Stok awal", "1000")
        input("Harga modal per gr", "50")
        click("Simpan")
        until { repo.ingredients("Kopi").isNotEmpty() }
        click("Pembelian")
        click("+ Pembelian")
        click("Pilih bahan")
        ui.onAllNodesWithText("Kopi bubuk").onLast().performClick()
        input("Jumlah (gr)", "1000")
        input("Total harga baris", "80000")
        click("Tambah baris")
        click("Simpan")
        // 1000 gr at 50 plus 1000 gr for 80000 is 2000 gr costing 130000, so 65 per gr.
        until { ingredient("Kopi bubuk").stock == 2000.0 }
        assertEquals(65.0, ingredient("Kopi bubuk").costPerUnit, 1e-9)
        // single holds because this is the only purchase on the fresh database.
        assertEquals(80000, repo.purchases(0, Long.MAX_VALUE).single().total)
    }

    @Test fun aPurchaseWithNoLineCannotBeConfirmed() {
        tab("Pembelian")
        click("+ Pembelian")
        ui.onNodeWithText("Simpan").assertIsNotEnabled()
    }

    @Test fun damageLowersTheStockAndShowsInMovements() {
        tab("Stok bahan")
        until { shows("Beras") }
        // Index 1 is the second Sesuaikan button, Beras's row.
        ui.onAllNodesWithText("Sesuaikan")[1].performClick() // Ayam potong, Beras, …
        input("Jumlah (gr)", "500")
        input("Keterangan", "tumpah")
        click("Simpan")
        // 500 entered as damage takes Beras from 25000 to 24500.
        until { ingredient("Beras").stock == 24500.0 }
        click("Mutasi")
        until { shows("Beras · Rusak") }
    }

    @Test fun aCountReplacesTheStock() {
        tab("Stok opname")
        until { shows("Beras") }
        // Counting 24000 against 25000 makes an OPNAME move of -1000; the last Simpan below
        // confirms the count.
        ui.onAllNodes(hasSetTextAction())[1].performTextInput("24000")
        click("Simpan opname")
        ui.onAllNodesWithText("Simpan").onLast().performClick()
        until { ingredient("Beras").stock == 24000.0 }
        assertTrue(repo.stockMoves(null, 0, Long.MAX_VALUE).any { it.kind == "OPNAME" && it.qty == -1000.0 })
    }

    @Test fun aRecipeLineMakesAPaidOrderLowerTheStock() {
        tab("Resep menu")
        input("Cari menu", "Tahu")
        until { shows("Tahu Telor") }
        click("Tahu Telor")
        click("Tambah bahan")
        click("Pilih bahan")
        until { shows("Gula pasir · stok 5000 gr") }
        ui.onAllNodesWithText("Gula pasir · stok 5000 gr").onFirst().performClick()
        input("Jumlah per porsi", "20")
        click("Simpan")
        val item = repo.items(query = "Tahu Telor").single()
        until { repo.recipe(item.id).isNotEmpty() }

        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir")
        repo.addItem(id, item, emptyList(), 3, "", null, "Kasir")
        val total = repo.order(id)!!.total
        repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first(), total, total)), "Kasir")
        // 20 gr per portion for 3 portions takes 60 gr from Gula pasir's 5000.
        assertEquals(5000.0 - 60, ingredient("Gula pasir").stock, 1e-9)
    }

    @Test fun aVendorIsAddedAndDeleted() {
        tab("Vendor")
        click("Vendor baru")
        input("Nama vendor", "Toko Sayur Segar")
        click("Simpan")
        until { repo.vendors().any { it.name == "Toko Sayur Segar" } && shows("Toko Sayur Segar") }
        click("Toko Sayur Segar")
        click("Hapus")
        until { repo.vendors().none { it.name == "Toko Sayur Segar" } }
    }
}

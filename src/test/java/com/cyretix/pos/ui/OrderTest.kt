/*
 * Drives order taking through the activity: seating a table, take away, moving, splitting and
 * merging bills, removing and voiding lines, and leaving an order whose delete fails.
 * openTableOrder seeds a dine-in order straight in the repository, logs in with PIN 1234 and opens
 * the table, so later steps start on the order screen. The assertions read the repository back,
 * and they wait until the screen's writes land.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cyretix.pos.App
import com.cyretix.pos.AppTest
import com.cyretix.pos.data.OrderType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Order taking through the real activity: tables, take away, the order screen. */
@RunWith(RobolectricTestRunner::class)
class OrderTest : AppTest() {
    private val repo get() = App.repo
    private fun table(name: String) = repo.tables().first { it.name == name }
    /**
     * Clicks the first node carrying the text, since an item or table label can match more than
     * one node; menu opens the overflow labelled Lainnya and then picks an entry.
     */
    private fun tile(text: String) = ui.onAllNodesWithText(text).onFirst().performClick()
    private fun menu(entry: String) { ui.onNodeWithContentDescription("Lainnya").performClick(); click(entry) }

    /** A dine-in order on table [t] with [items], some sent to the kitchen, opened from the table. */
    private fun openTableOrder(t: String, vararg items: Pair<String, Boolean>): Long {
        // Two guests, staff Owner; each pair adds one unit and sends the order at once when its
        // flag is true, so items flagged false afterwards stay unsent, as in Nasi Putih sent and
        // Es Jeruk not.
        val id = repo.createOrder(OrderType.DINE_IN, table(t), 2, "Owner")
        items.forEach { (n, sent) ->
            repo.addItem(id, repo.items(query = n).first { it.name == n }, emptyList(), 1, "", null, "Owner")
            if (sent) repo.sendToKitchen(id)
        }
        login("1234")
        tile(t)
        until { shows("Kirim ke dapur") }
        return id
    }

    @Test fun seatATableAddItemsWithAModifierAndSendThemToTheKitchen() {
        login("2222")
        until { shows("Semua") }
        tile("1")
        until { shows("Buka order") }
        click("Buka order")
        until { shows("Kirim ke dapur") }
        tile("Nasi Goreng Spesial")
        // An item with modifiers opens a picker showing them with their prices; Pedas is chosen
        // before Tambah adds the line.
        until { shows("Extra pedas +2.000") }
        click("Pedas")
        click("Tambah")
        tile("Es Teh Manis")
        until { shows("Less sugar") }
        click("Tambah")
        until { repo.openOrderForTable(table("1").id)?.let { repo.orderItems(it.id).size == 2 } == true }
        click("Kirim ke dapur")

        val o = repo.openOrderForTable(table("1").id)!!
        until { repo.orderItems(o.id).all { it.status == 1 } }
        // The test never enters a guest count, yet the order holds 2; the waiter is Pelayan, the
        // user logged in with PIN 2222.
        assertEquals(2, o.guests)
        assertEquals("Pelayan", o.waiter)
        assertEquals(listOf("Pedas"), repo.orderItems(o.id).first { it.name == "Nasi Goreng Spesial" }.mods.map { it.name })
        assertEquals(listOf(o.id), repo.kitchenQueue().map { it.order.id })
    }

    @Test fun takeAwayForANamedCustomer() {
        login("1111")
        click("Take away")
        click("Order baru")
        ui.onNode(hasSetTextAction()).performTextInput("Budi")
        click("Buat")
        until { shows("Take away Budi") }
        val o = repo.openOrders(OrderType.TAKEAWAY).single()
        assertEquals("Budi", o.customerName)
    }

    @Test fun moveSplitAndMerge() {
        val id = openTableOrder("3", "Nasi Putih" to false, "Es Jeruk" to false)
        menu("Pindah meja")
        // After the move the order's tableName is 4, and the merge step later finds that order by
        // the label Meja 4.
        click("Meja 4")
        until { repo.order(id)!!.tableName == "4" }

        menu("Pisah bill")
        // Only Es Jeruk moves, so the new bill is the one open order whose id differs from the
        // original.
        ui.onNodeWithContentDescription("Pindahkan Es Jeruk").performClick()
        click("Pisah")
        until { repo.openOrders().size == 2 }
        val split = repo.openOrders().first { it.id != id }
        assertEquals(listOf("Es Jeruk"), repo.orderItems(split.id).map { it.name })
        until { ui.onAllNodesWithText(split.number, substring = true).fetchSemanticsNodes().isNotEmpty() }

        menu("Gabung bill")
        // Merging the split bill into table 4's order voids the split and leaves both items on the
        // original order.
        ui.onAllNodesWithText("Meja 4").onLast().performClick()
        until { repo.order(split.id)!!.status == "VOID" }
        assertEquals(setOf("Nasi Putih", "Es Jeruk"), repo.orderItems(id).map { it.name }.toSet())
    }

    @Test fun removeAnUnsentLineAndVoidASentOneWithAReason() {
        val id = openTableOrder("5", "Nasi Putih" to true, "Es Jeruk" to false)
        ui.onAllNodesWithText("Es Jeruk").onLast().performClick()
        // An unsent line is removed outright; a sent one needs Void item with a reason, and it
        // then stays as a line with status 9 while the total falls to 0.
        click("Hapus baris")
        until { repo.orderItems(id).size == 1 }

        ui.onAllNodesWithText("Nasi Putih").onLast().performClick()
        click("Void item")
        click("Salah input")
        click("Void")
        until { repo.orderItems(id).single().status == 9 }
        assertTrue(repo.orderItems(id).single().voidReason.startsWith("Salah input"))
        assertEquals(0, repo.order(id)!!.total)
    }

    @Test fun backFromAnOrderWhoseDiscardFailsStillReturns() {
        val id = openTableOrder("8")
        // The order's delete fails, as a terminal's write does when its server is gone.
        repo.db.exec("CREATE TRIGGER offline BEFORE DELETE ON orders BEGIN SELECT RAISE(ABORT, 'Server tidak terjangkau'); END")
        ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shows("Semua") && !shows("Kirim ke dapur") }
        assertEquals("OPEN", repo.order(id)!!.status)
    }

    @Test fun anOpenPriceItemIsRefusedWithoutAPrice() {
        // A renamed copy of Tahu Telor with askPrice set opens a price prompt, and Tambah stays
        // disabled while the price is empty.
        repo.saveItem(repo.items(query = "Tahu Telor").first().copy(name = "Menu Pasar", askPrice = true))
        val id = openTableOrder("6")
        tile("Menu Pasar")
        until { shows("Harga Menu Pasar") }
        ui.onNodeWithText("Tambah").assertIsNotEnabled()
        click("Batal")
        // Lets the cancel settle before checking that no line was added.
        ui.waitForIdle()
        assertTrue(repo.orderItems(id).isEmpty())
    }
}

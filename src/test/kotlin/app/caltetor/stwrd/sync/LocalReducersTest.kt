/*
 * Checks the two client-side reducers that replay queued commands over the last server snapshot.
 * LocalTabReducer rebuilds the bar tabs of an event; LocalInventoryReducer rebuilds the inventory
 * with queued purchases laid on top. Each test feeds one ordered command list and asserts only the
 * final state, so the command order in these lists is part of what is tested.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.AddFreeItem
import app.caltetor.proto.v1.stwrd.AddItem
import app.caltetor.proto.v1.stwrd.AddItemCode
import app.caltetor.proto.v1.stwrd.BarSettings
import app.caltetor.proto.v1.stwrd.CloseTab
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.proto.v1.stwrd.EventBarSnapshot
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizeStocktake
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.proto.v1.stwrd.ItemCode
import app.caltetor.proto.v1.stwrd.MenuGroup
import app.caltetor.proto.v1.stwrd.MenuItem
import app.caltetor.proto.v1.stwrd.OpenTab
import app.caltetor.proto.v1.stwrd.PurchaseLineInput
import app.caltetor.proto.v1.stwrd.RemoveItemCode
import app.caltetor.proto.v1.stwrd.SetItemActive
import app.caltetor.proto.v1.stwrd.SetItemPrice
import app.caltetor.proto.v1.stwrd.StepLine
import app.caltetor.proto.v1.stwrd.StocktakeCountLine
import app.caltetor.proto.v1.stwrd.ToggleYouth
import app.caltetor.proto.v1.stwrd.UpsertSaleCategory
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalReducersTest {
    @Test
    fun tabReducerOpensAddsDiscountsAndCloses() {
        // The fourth MenuItem argument is the youth flag, so lines of this item count towards the
        // tab's youth discount.
        val menu = listOf(MenuGroup(items = listOf(MenuItem("beer", "Bier", 350, true))))
        // BarSettings(15) sets the youth discount percent that the reducer applies to the tab.
        val server = EventBarSnapshot(event_id = "e", menu = menu, bar_settings = BarSettings(15))
        val tab = LocalTabReducer.apply(server, listOf(
            Command(client_ref = "t", open_tab = OpenTab(patron_name = "Ann")),
            Command(client_ref = "l1", add_item = AddItem("t", "beer", 2)),
            Command(client_ref = "l2", add_item = AddItem("t", "beer", 1)),
            Command(client_ref = "l3", add_free_item = AddFreeItem("t", "Pfand", 200)),
            Command(client_ref = "x", toggle_youth = ToggleYouth("t", true)),
            Command(client_ref = "y", step_line = StepLine("l3", -1)),
            Command(client_ref = "z", close_tab = CloseTab("t", 1000, "cash")),
        ))!!.tabs.single()
        assertEquals(listOf("t", "Ann", "closed", "cash"), listOf(tab.id, tab.patron_name, tab.status, tab.payment_method))
        // The second add of the same item is expected to merge into line l1 (2 + 1 = 3) instead of
        // forming l2. Stepping the free item l3 down by one takes it to zero, and it disappears.
        assertEquals(listOf("l1" to 3), tab.lines.map { it.id to it.quantity })
        // 3 x 350 = 1050; 15 % of it rounds down to 157.
        assertEquals(1050 to 157, tab.total_cents to tab.discount_cents)
    }

    @Test
    fun inventoryReducerOverlaysQueuedCommandsAndPurchases() {
        val server = InventorySnapshot(items = listOf(InventoryItem(id = "i1", name = "Mate", codes = listOf(ItemCode("A")), price_cents = 100)))
        // c6 deactivates the item c1 created, so only i1 is left in the working snapshot even
        // though the create is still queued.
        val working = LocalInventoryReducer.reduce(server, listOf(
            Command(client_ref = "c1", create_inventory_item = CreateInventoryItem(name = "Cola", code = "B", id = "i2")),
            Command(client_ref = "c2", set_item_price = SetItemPrice("i1", 150)),
            Command(client_ref = "c3", add_item_code = AddItemCode("i1", "C")),
            Command(client_ref = "c4", remove_item_code = RemoveItemCode("i1", "A")),
            Command(client_ref = "c5", finalize_stocktake = FinalizeStocktake(lines = listOf(StocktakeCountLine("i1", 5000)))),
            Command(client_ref = "cat", upsert_sale_category = UpsertSaleCategory("Getränke", true)),
            Command(client_ref = "c6", set_item_active = SetItemActive("i2", false)),
        ), listOf(FinalizePurchaseRequest(lines = listOf(PurchaseLineInput("i1", 2000)))))
        val item = working.snapshot.items.single()
        // Price 150 comes from c2. The stocktake sets stock to 5000 and the queued purchase then
        // adds 2000, giving 7000, so purchases are applied after the commands.
        assertEquals(listOf(150L, 7000L), listOf(item.price_cents.toLong(), item.stock_qty_milli))
        assertEquals(listOf("C"), item.codes.map { it.code })
        // The category keyed by its client ref is expected to be given sort order 1 as the first
        // one.
        assertEquals(listOf("cat" to 1), working.snapshot.sale_categories.map { it.id to it.sort_order })
        // i2 stays pending because its create is unsent, even though it is inactive and hidden
        // from the items.
        assertEquals(setOf("i2"), working.pendingItemIds)
    }
}

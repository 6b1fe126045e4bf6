/*
 * Drives Outbox over its SQLDelight storage with a scripted Transport that records every ref it
 * sends, in order. The tests cover three things: send order with rows held back behind an unsent
 * dependency; a refusal that blocks its dependents, with retry and discard; and a conflict
 * resolved by pointing the dependents at an existing item. State is read back through the rows,
 * pending, failed and purchaseResults flows.
 */
package app.caltetor.stwrd.sync

import app.caltetor.core.scan.ReceiptFiles
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CommandResult
import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizePurchaseResponse
import app.caltetor.proto.v1.stwrd.FinalizeStocktake
import app.caltetor.proto.v1.stwrd.HouseBarCommand
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.ReceiptUpload
import app.caltetor.proto.v1.stwrd.SetItemPrice
import app.caltetor.proto.v1.stwrd.StocktakeCountLine
import app.caltetor.stwrd.data.KioskOutboxStorage
import app.caltetor.stwrd.db.StewardDatabase
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OutboxTest {
    /**
     * A null database name gives an in-memory SQLite database, so each test instance starts with
     * an empty outbox.
     */
    private val outbox = Outbox(KioskOutboxStorage(StewardDatabase(AndroidSqliteDriver(StewardDatabase.Schema, RuntimeEnvironment.getApplication(), null))))
    /**
     * Every receipt file reads as a single byte, so a sent receipt shows up as "id:1".
     */
    private val files = object : ReceiptFiles { override fun read(path: String) = byteArrayOf(1) }

    /** Sends and records everything; refuses the refs in [refuse]; receipts retry while [receiptRetry]. */
    private class Transport(val refuse: Set<String> = emptySet(), var receiptRetry: Boolean = false) : OutboxTransport {
        val sent = mutableListOf<String>()
        override suspend fun sendCommands(commands: List<Command>) = commands.map {
            sent += it.client_ref
            CommandResult(client_ref = it.client_ref, ok = it.client_ref !in refuse, error_code = "no")
        }
        override suspend fun sendHouseCommands(commands: List<HouseBarCommand>): List<CommandResult>? = null
        override suspend fun sendPurchase(request: FinalizePurchaseRequest) =
            SendOutcome.Ok(FinalizePurchaseResponse()).also { sent += request.cmd_ref }
        override suspend fun sendReceipt(upload: ReceiptUpload): SendOutcome<Unit> {
            // The PDF size is recorded so the test can see that the file bytes were read and
            // attached.
            sent += upload.receipt_id + ":" + upload.pdf.size
            return if (receiptRetry) SendOutcome.Retry("receipt_missing") else SendOutcome.Ok(Unit)
        }
    }

    private fun create(ref: String, id: String) = Command(client_ref = ref, create_inventory_item = CreateInventoryItem(name = ref, id = id))
    private fun price(ref: String, id: String) = Command(client_ref = ref, set_item_price = SetItemPrice(id, 100))
    private fun refs() = outbox.rows.value.map { it.clientRef to it.status }

    @Test
    fun sendsInOrderAndHoldsBackWhatWaitsOnAnUnsentRow() = runBlocking {
        outbox.enqueueReceipt(ReceiptUpload(receipt_id = "r1", page_count = 1), "r1", "purchase")
        outbox.enqueuePurchase(FinalizePurchaseRequest(cmd_ref = "buy"), listOf(outbox.receiptRef("r1")))
        outbox.enqueue(price("p", "x"))
        val t = Transport(receiptRetry = true)
        // Trace: the receipt is answered with Retry and stays queued. The purchase depends on it
        // and is held back, while the independent price command p is still sent.
        outbox.flush(t, files)
        assertEquals(listOf("r1:1", "p"), t.sent)
        // The first row is the receipt; a Retry counts an attempt but keeps the row.
        assertEquals(1L, outbox.rows.value.first().attempts)
        t.receiptRetry = false
        outbox.flush(t, files)
        // Once the receipt is accepted, the purchase follows in the same flush and the queue
        // empties.
        assertEquals(listOf("r1:1", "p", "r1:1", "buy"), t.sent)
        assertEquals(emptyList<Any>(), refs())
        assertEquals(setOf("buy"), outbox.purchaseResults.value.keys)
    }

    @Test
    fun refusalBlocksDependentsUntilRetriedAndDiscardTakesThemAlong() = runBlocking {
        outbox.enqueue(create("a", "i1"))
        outbox.enqueue(price("b", "i1"), listOf("a"))
        outbox.enqueue(price("c", "i1"), listOf("b"))
        outbox.enqueue(price("d", "i2"))
        val t = Transport(refuse = setOf("a"))
        outbox.flush(t, files)
        assertEquals(listOf("a", "d"), t.sent)
        // a is refused and fails. b waits on a and c waits on b, so both are blocked. d has no
        // dependency and is still sent.
        assertEquals(listOf("a" to OutboxRow.Status.Failed, "b" to OutboxRow.Status.Blocked, "c" to OutboxRow.Status.Blocked), refs())
        // Only the refused row counts as failed; blocked rows do not.
        assertEquals(1, outbox.failed.value)
        outbox.retry("a")
        // Retrying a puts a, b and c back to pending, which gives three.
        assertEquals(3, outbox.pending.value)
        outbox.discard("a")
        // Discarding a removes its blocked dependents b and c along with it.
        assertEquals(emptyList<Any>(), refs())
    }

    @Test
    fun useExistingPointsDependentsAtTheExistingItem() = runBlocking {
        outbox.enqueue(create("a", "new"))
        val lines = listOf(StocktakeCountLine("new", 2000), StocktakeCountLine("old", 500))
        outbox.enqueue(Command(client_ref = "b", finalize_stocktake = FinalizeStocktake(lines = lines)), listOf("a"))
        outbox.markConflict("a", "duplicate_code", InventoryItem(id = "old", name = "Mate"), true)
        val failed = outbox.rows.value.first()
        assertEquals(listOf("duplicate_code", "old", "Mate"), listOf(failed.errorCode, failed.conflictItemId, failed.conflictItemName))
        assertEquals(OutboxRow.Status.Blocked, outbox.rows.value[1].status)
        // Trace: a is dropped, b loses its dependency on a, and its stocktake line for the
        // placeholder id new is moved onto old. It merges with the existing line there: 2000 + 500
        // = 2500.
        outbox.useExisting("a", "old", true)
        val b = outbox.rows.value.single()
        assertEquals(listOf("b", "pending", ""), listOf(b.clientRef, b.status.name.lowercase(), b.dependsOn.joinToString()))
        assertEquals(listOf(StocktakeCountLine("old", 2500)), b.command!!.finalize_stocktake!!.lines)
    }
}

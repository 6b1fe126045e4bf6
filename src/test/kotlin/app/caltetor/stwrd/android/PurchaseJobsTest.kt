/*
 * Covers purchases, purchase history and stocktake, as an admin. Most tests drive the screens, but
 * one takes InventoryStore from Koin and calls it directly, to race a purchase against the
 * creation of its item. A small JPEG generated in memory serves as the receipt page. It is either
 * returned through the image picker's result or passed straight to the store. Results are checked
 * on the server's state: the stored receipt and stock quantities, and, for history, what the
 * screen lists.
 */
package app.caltetor.stwrd.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.PurchaseLineInput
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.ui.inventory.NewItemDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

/** Purchase (I6), purchase history (I7) and stocktake (I8), as an admin. */
class PurchaseJobsTest : AppTest() {
    /**
     * A 40×60 JPEG encoded with ImageIO, whose exact bytes can later be found inside the uploaded
     * PDF.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private fun admin(section: String) {
        pair(); enterPin("482619"); tap("Anmelden"); tap(section)
    }

    @Test
    fun purchaseWithNewItemAndReceiptPageRaisesTheStock() {
        admin("Einkauf")
        type("Code scannen oder eingeben", "4008948030011\n")
        tap("Mehr")
        type("Code scannen oder eingeben", "4000000000017\n")
        tap("Neuen Artikel anlegen")
        type("Bezeichnung", "Radler")
        type("Preis (€)", "1,20")
        type("Anzahl", "6")
        tap("Anlegen")
        tap("Pils 0,33 l"); type("Preis (€)", "0,55")
        tap("Käufer: –"); tap("Bernd Scholz")
        tap("Einkauf abschließen")
        // Finalizing without a receipt is refused. The next checks show that the draft survives
        // leaving and re-entering the section.
        waitFor("Ohne Beleg kann kein Einkauf abgeschlossen werden.")

        tap("Bestand"); tap("Einkauf")
        waitFor("Käufer: Bernd Scholz"); waitFor("Radler")
        val uri = Uri.parse("content://test/beleg.jpg")
        val activity = shadowOf(app.get())
        // The picker is answered by hand: the content resolver serves the JPEG at a content URI,
        // and the activity started for a result receives that URI as if it had been chosen.
        shadowOf(app.get().contentResolver).registerInputStream(uri, jpeg.inputStream())
        tap("Beleg hinzufügen")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Seite 1")
        tap("Einkauf abschließen")
        waitFor("Einkauf abgeschlossen"); waitFor("Summe 8,46 €")

        val pdf = String(server.state.receipts.values.single(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && String(jpeg, Charsets.ISO_8859_1) in pdf)
        // Stock is kept in thousandths of a unit here: the 6 units bought of the new item appear
        // as 6_000.
        assertEquals(50_000L, server.state.stock["inv-pils"]!!.stock)
        assertEquals(6_000L, server.state.stock.values.single { it.name == "Radler" }.stock)
    }

    @Test
    fun purchaseFinalizedRightAfterItsNewItemWaitsForTheCreate() {
        admin("Einkauf")
        val store = GlobalContext.get().get<InventoryStore>()
        // Dispatchers.Default busy for a moment, as on a loaded device: the create waits on its lane.
        val threads = maxOf(2, Runtime.getRuntime().availableProcessors())
        // Every Default worker gets a sleeping coroutine, and the latch ensures all have started,
        // so the create really has to queue behind them.
        val busy = CountDownLatch(threads)
        repeat(threads) { CoroutineScope(Dispatchers.Default).launch { busy.countDown(); Thread.sleep(1_000) } }
        busy.await()
        // The purchase is finalized at once with the id createItem returned, and must still land
        // once the create has gone through.
        val id = store.createItem(NewItemDraft("", "Radler", "Fl.", "", 0, 0, 80, 6_000, 0), "")
        runBlocking { store.finalizePurchase(FinalizePurchaseRequest(lines = listOf(PurchaseLineInput(id, 6_000, 80))), listOf(jpeg)) }
        // 6_000 matches the 6 units of the draft, in the same thousandths.
        waitUntil(failure = { "stock ${server.state.stock[id]?.stock}" }) { server.state.stock[id]?.stock == 6_000L }
    }

    @Test
    fun historyListsAPurchaseWithItsTotal() {
        // The purchase is recorded directly on the server, and an empty receipt is enough for it.
        server.state.receipts["r-1"] = ByteArray(0)
        server.state.purchase(FinalizePurchaseRequest("buy-1", "r-1", lines = listOf(PurchaseLineInput("inv-cola", 12_000, 80)), title = "Getränkemarkt"))
        admin("Einkauf"); tap("Verlauf")
        // 12_000 thousandths at 80 cents is 12 × 0,80 € = 9,60 €.
        waitFor("Getränkemarkt"); waitFor("9,60 €")
    }

    @Test
    fun stocktakeDraftSurvivesAndFinalizingSetsTheStock() {
        admin("Inventur")
        // One item is counted by typing 37 and a second by scanning its code; leaving and
        // returning must keep both counts in the draft.
        type("Stk.", "37")
        type("Code scannen oder eingeben", "4260107220015\n")
        tap("Bestand"); tap("Inventur")
        waitFor("2 von 6 Artikeln gezählt")
        tap("Inventur abschließen"); tap("Abschließen")
        tap("Bestand")
        // After finalizing, the overview shows the typed count and the scanned item at one bottle.
        waitFor("37 Stk."); waitFor("1 Fl.")
    }
}

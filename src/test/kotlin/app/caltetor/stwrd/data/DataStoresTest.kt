/*
 * Exercises the local persistence layer inside Robolectric's application: the keystore-backed
 * secure storage, the purchase and stocktake draft store, and the inventory cache. Each check
 * writes through one instance and reads back through a new one, so a pass shows the data was
 * really stored and is not just held in the object.
 */
package app.caltetor.stwrd.data

import android.content.Context
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.proto.v1.stwrd.PurchaseLineInput
import app.caltetor.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DataStoresTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One database per test-class instance, which JUnit builds anew for each test method; every
     * store a test constructs shares it.
     */
    private val db = DatabaseFactory(app).create()

    @Test fun deviceTokenIsStoredEncryptedAndReadBackByANewInstance() {
        // install() re-registers the stub provider for this sandbox's class loader. Clearing keys
        // drops any key an earlier test left behind, because the stub's key map outlives KeyStore
        // instances.
        AndroidKeyStoreStub.install()
        AndroidKeyStoreStub.keys.clear()
        AndroidSecureStorage(app).savePostProvision("secret-token", "dev-1", "org-1")
        val stored = app.getSharedPreferences("stwrd-secure", Context.MODE_PRIVATE).all.values
        // No stored preference value may contain the token as plain text.
        assertFalse(stored.any { it.toString().contains("secret-token") })
        assertEquals("secret-token", AndroidSecureStorage(app).deviceToken)
        // Without the keystore key the ciphertext is unreadable: the pairing is lost.
        AndroidKeyStoreStub.keys.clear()
        assertNull(AndroidSecureStorage(app).deviceToken)
    }

    @Test fun draftsRoundTrip() {
        val drafts = DraftStore(db)
        val purchase = FinalizePurchaseRequest(cmd_ref = "p1", title = "Markt", lines = listOf(PurchaseLineInput("i1", 2_000, 150)))
        drafts.savePurchase(purchase)
        assertEquals(purchase, DraftStore(db).loadPurchase())
        drafts.addPages(listOf(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3)))
        drafts.movePageUp(3)
        drafts.removePage(1)
        // Pages start numbered 1, 2, 3 with first bytes 1, 2, 3. Moving page 3 up gives 1, 3, 2.
        // Removing page 1 leaves bytes 3 and 2, and the assertion expects them renumbered 1 and 2.
        assertEquals(listOf(1L to 3, 2L to 2), drafts.pages().map { (n, b) -> n to b[0].toInt() })
        drafts.clearPurchase()
        assertNull(drafts.loadPurchase())
        assertEquals(0, drafts.pages().size)

        drafts.saveStocktake(StocktakeDraft("a\\b\nc", mapOf("i1" to ("3" to "5"), "i2" to ("" to "")), "Inventur", "2025-01-02"))
        val back = DraftStore(db).loadStocktake()!!
        assertEquals(listOf("a\\b\nc", "Inventur", "2025-01-02"), listOf(back.note, back.title, back.countedOn))
        // The entry for i2, whose two fields are both blank, is expected to be dropped on the way
        // through storage.
        assertEquals(mapOf("i1" to ("3" to "5")), back.entries)
        // A draft with nothing counted clears the stored one.
        drafts.saveStocktake(StocktakeDraft(" ", emptyMap(), countedOn = "2025-01-02"))
        assertNull(drafts.loadStocktake())
    }

    @Test fun inventoryCacheSurvivesAReload() {
        val snapshot = InventorySnapshot(items = listOf(InventoryItem(id = "i1", name = "Pils", price_cents = 250)))
        InventoryCache(db).put(snapshot)
        // The stored snapshot is only read when load() is called, so a fresh cache without it
        // would still show nothing.
        val reloaded = InventoryCache(db).apply { load() }
        assertEquals(snapshot, reloaded.snapshot.value?.value)
    }
}

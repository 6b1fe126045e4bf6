/*
 * Exercises the inventory admin sections through the UI after pairing and unlocking as the admin.
 * Alongside the UI, the tests read and change the server's in-memory state directly, both to
 * create conflicts and to check what arrived. Some state is arranged before the UI loads it, such
 * as extra future prices or cleared categories. Other changes happen mid-test, such as removing a
 * stock item or stopping the server, to reach failure paths. Several checks first wait for a
 * pending marker to vanish, or settle for a while, since changes reach the server asynchronously.
 */
package app.caltetor.stwrd.android

import app.caltetor.proto.v1.stwrd.ItemCode
import app.caltetor.stubs.server.Stock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The inventory admin jobs I1-I5 and I9, as the admin. */
class InventoryJobsTest : AppTest() {
    /**
     * Unlike the bar tests, this does not wait for the lock screen to close; it relies on tap's
     * own wait for the section's text.
     */
    private fun admin(section: String) {
        pair(); enterPin("482619"); tap("Anmelden"); tap(section)
    }

    @Test
    fun i1StockOverviewShowsQuantitiesLowStockFailuresAndOffline() {
        admin("Bestand")
        // The server holds six items, one of them low on stock; that row carries the extra
        // low-stock marker.
        waitFor("6 Artikel · 1 knapp"); waitFor("Kronsberg Pils 4008948030011 48 Fl."); waitFor("Obsthof Softdrink 4005906003014 5 Fl. knapp")
        // The item is removed on the server without the app knowing, so the app's later delete
        // fails with item_not_found and shows up as one unsent change.
        server.state.stock.remove("inv-wasser")
        // The first tap asks for confirmation and the second confirms.
        tap("Wasser 0,75 l · Quelle"); tap("Entfernen"); tap("Entfernen")
        tap("1 Änderung wurde nicht gesendet: antippen zum Lösen"); waitFor("item_not_found")
        // The server is stopped after returning to the overview, so the cached state shows with an
        // offline note.
        tap("Bestand"); server.stop()
        waitFor("Offline: Stand von gerade eben.")
    }

    @Test
    fun i2RemovingAConfirmedCodeTakesItOff() {
        admin("Bestand")
        tap("Pils 0,33 l · Kronsberg"); waitFor("EAN_13"); tap("Entfernen"); tap("Entfernen")
        waitFor("Keine Barcodes hinterlegt.")
        // Settles for a second before checking the server, because the removal is sent
        // asynchronously.
        settle(1000); assertTrue(server.state.stock["inv-pils"]!!.codes.isEmpty())
    }

    @Test
    fun i3NewPriceIsInsertedOrOverwritesLaterOnes() {
        // Seeds a 77-cent price ten days ahead (10 × 86 400 000 ms), so the test can check whether
        // a new, earlier price keeps or deletes later ones.
        server.state.stock["inv-pils"]!!.prices[System.currentTimeMillis() + 10 * 86_400_000L] = 77
        admin("Einkaufspreise")
        tap("Pils 0,33 l · Kronsberg"); waitFor("0,77 €")
        val day = LocalDate.now().minusDays(5)
        // The picker's text input takes the date as month, day, year digits. The confirmation then
        // shows it in day.month.year order.
        tap("GÜLTIG AB"); tap("Switch to text input mode"); type("Date", day.format(DateTimeFormatter.ofPattern("MMddyyyy"))); tap("Übernehmen")
        waitFor("GÜLTIG AB ${day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}")
        // Inserting at five days ago keeps the future 0,77 € price, so it still shows when the
        // item is reopened.
        type("Einkaufspreis in €", "0,65"); tap("Preis speichern"); tap("Einfügen: bis zum nächsten Preis gültig")
        waitFor("Kronsberg Fl. 0,65 €"); tap("Pils 0,33 l · Kronsberg"); waitFor("0,77 €")
        // Overwriting deletes later prices instead, so 0,77 € must be gone once the change has
        // been sent.
        type("Einkaufspreis in €", "0,66"); tap("Preis speichern"); tap("Überschreiben: spätere Preise löschen")
        settle(300); waitFor(" offen", gone = true)
        tap("Pils 0,33 l · Kronsberg"); waitFor("0,66 €"); waitFor("0,77 €", gone = true)
    }

    @Test
    fun i4CategoriesAreCreatedRenamedDeletedAndTheFirstIsAskedFor() {
        // With no categories, the screen asks for the first one.
        server.state.categories.clear()
        admin("Verkaufsartikel")
        type("Name der Kategorie", "Bier"); tap("Anlegen"); waitFor("Keine Kategorien", gone = true)
        tap("Kategorien"); waitFor("Bier")
        tap("Kategorie"); type("Name", "Cocktails"); tap("Speichern"); waitFor("Cocktails")
        tap("Cocktails"); type("Name", "Longdrinks"); tap("Speichern"); waitFor("Longdrinks")
        tap("Longdrinks"); tap("Löschen"); waitFor("Longdrinks", gone = true)
        // Three categories are created, one is renamed and one deleted, so the count reads 1.
        waitFor("1 Kategorien")
    }

    @Test
    fun i5SaleItemsInCatalogueAndEventMenuWithStockLinksAndSeeding() {
        // Entering from an event makes both the catalogue and the event menu reachable.
        pair(); enterPin("482619"); tap("Anmelden"); tap("Sommerfest"); waitFor("Gast-Deckel"); tap("Verkaufsartikel")
        tap("Artikel"); type("Name", "Radler"); type("Mitgliederpreis (€)", "2,80"); tap("Bier"); tap("Weiter")
        // Linking a stock item shows its quantity per sale (1 bottle). Removing the link leaves
        // the item unlinked before it is saved.
        tap("Lagerartikel verknüpfen"); tap("Pils 0,33 l"); waitFor("1 Fl.")
        tap("Entfernen"); waitFor("Kein Lagerartikel verknüpft"); tap("Speichern"); waitFor("Radler 2,80 €")
        tap("Radler"); type("Mitgliederpreis (€)", "3,10"); tap("Weiter"); tap("Speichern"); waitFor("Radler 3,10 €")
        tap("Artikel"); type("Name", "Wasser"); type("Mitgliederpreis (€)", "1,80"); tap("Alkoholfrei"); tap("Weiter")
        waitFor("Wird gespeichert…", gone = true); tap("Speichern") // saved once its id is in
        // cs-wasser keeps its 150 cents, so the 1,80 € entry did not change the existing catalogue
        // item.
        waitFor("Wasser 1,80 €"); waitFor(" offen", gone = true); assertEquals(150, server.state.catalog["cs-wasser"]!!.price) // a new item of the same name
        tap("Veranstaltung", 1); waitFor("Menü dieser Veranstaltung")
        tap("Artikel"); type("Name", "Glühwein"); type("Preis (€)", "3,00"); tap("Wein"); tap("Weiter")
        waitFor("Wird gespeichert…", gone = true); tap("Speichern"); waitFor("Glühwein 3,00 €")
        tap("Glühwein"); type("Preis (€)", "3,50"); tap("Weiter"); tap("Speichern"); waitFor("Glühwein 3,50 €")
        // Deleting an event-menu item needs a confirming second tap.
        tap("Glühwein"); tap("Löschen"); tap("Löschen"); waitFor("Glühwein", gone = true)
        // Seeding copies catalogue items into the event menu, including the edited 3,10 € price.
        tap("Aus Katalog übernehmen"); waitFor("Radler 3,10 €")
        tap("Veranstaltung"); tap("Sommerfest"); tap("Gast-Deckel"); type("Name", "Gerd"); tap("Öffnen")
        // The catalogue item now appears among the beer choices on a guest tab at this event.
        tap("Gerd"); tap("Bier"); waitFor("Radler")
    }

    @Test
    fun i9SyncSendsNowResolvesConflictsRetriesAndDiscardsWithDependents() {
        admin("Einkauf")
        val port = server.baseUrl.substringAfterLast(':').toInt()
        // Everything below is made while offline, so it queues: four new items by barcode, then
        // prices for two of them and for an existing item.
        server.stop(); waitFor("Offline")
        val names = listOf("Radler", "Cola Zero", "Mate", "Fassbrause")
        // The barcodes differ only in their last digit, 0 to 3; the trailing newline submits each
        // code.
        names.forEachIndexed { i, n -> type("Code scannen oder eingeben", "400000000001$i\n"); tap("Neuen Artikel anlegen"); type("Bezeichnung", n); tap("Anlegen") }
        tap("Einkaufspreise")
        for (item in listOf("Radler", "Fassbrause", "Wasser 0,75 l")) { scrollTo(item); tap(item); type("Einkaufspreis in €", "1,00"); tap("Preis speichern") }
        tap("Synchronisation"); waitFor("Preis für Fassbrause")
        // Before reconnecting, the server is changed to force conflicts. The existing item priced
        // offline is removed, and items with the same four names are added, the first one also
        // holding the first queued barcode.
        val wasser = server.state.stock.remove("inv-wasser")!!
        names.forEachIndexed { i, n -> server.state.stock["x$i"] = Stock("x$i", n, "Fl.", "", "", 1000, 0, 0).apply { if (i == 0) codes += ItemCode("4000000000010") } }
        server.start(port); tap("Jetzt senden")
        waitFor("Dieser Barcode gehört bereits zu Radler"); waitFor("item_not_found")
        // Each conflict is resolved a different way: use the server's item, keep both, rename, and
        // discard. Discarding the last item also drops its queued price after a second
        // confirmation.
        tap("Vorhandenen verwenden"); waitFor("Neuer Artikel Radler", gone = true)
        tap("Beide behalten"); waitFor("Neuer Artikel Cola Zero", gone = true)
        tap("Ändern"); type("Name", "Club-Mate"); tap("Speichern"); waitFor("Neuer Artikel Mate", gone = true)
        tap("Verwerfen"); waitFor("Damit entfallen auch: Preis für"); tap("Verwerfen", 1); waitFor("Neuer Artikel Fassbrause", gone = true)
        // Putting the removed item back lets the retried price go through, after which nothing is
        // left to send.
        server.state.stock["inv-wasser"] = wasser; tap("Erneut versuchen"); waitFor("Alles ist auf dem Server.")
        assertTrue(server.state.stock.values.any { it.name == "Club-Mate" })
        // The price set offline for the first item is still listed after it was resolved to the
        // existing item.
        tap("Einkaufspreise"); scrollTo("Radler Fl. 1,00 €")
    }
}

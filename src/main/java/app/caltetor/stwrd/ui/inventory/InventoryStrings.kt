/*
 * Holds the text for the inventory purchase, stocktake and barcode screens: fixed labels are plain
 * String fields, and wording that embeds values is a lambda, e.g. lines(3) yields "3 Positionen"
 * and receiptSize("4,2 MB") yields "4,2 MB von 25 MB". Every constructor parameter has a German
 * default, so a no-argument call gives the full German set and named arguments replace single
 * entries. The 25 MB figure lives only inside the text of receiptTooLarge and receiptSize; nothing
 * here checks a size.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.Stable

/**
 * German strings for inventory receive + stocktake flows + barcode
 * admin. Defaults are the plain German strings.
 */
@Stable
class InventoryStrings(
    val history: String = "Verlauf",
    val historyTitle: String = "Einkäufe",
    val historyEmpty: String = "Noch keine Einkäufe.",
    val historyLoadFailed: String = "Verlauf konnte nicht geladen werden: angezeigt wird der letzte Stand.",
    val historyLoading: String = "Lade…",
    val lines: (Int) -> String = { "$it Positionen" },
    val clubCard: String = "Vereinskarte",
    val buyer: (String) -> String = { "Käufer: $it" },
    val owes: (String, String) -> String = { amount, invoiceId ->
        "Mitglied schuldet $amount · Rechnung $invoiceId"
    },
    val statePending: String = "wartet",
    val stateRefused: String = "zurückgewiesen",
    val stateBlocked: String = "blockiert",
    val back: String = "Zurück",
    val discardDraft: String = "Verwerfen",
    val discardPurchaseTitle: String = "Einkauf verwerfen",
    val discardPurchaseBody: String =
        "Warenkorb, Belege und alle Eingaben dieses Einkaufs löschen? Das kann nicht rückgängig gemacht werden.",
    val discardStocktakeTitle: String = "Inventur verwerfen",
    val discardStocktakeBody: String =
        "Alle gezählten Mengen und Eingaben dieser Inventur löschen? Das kann nicht rückgängig gemacht werden.",
    val pendingChip: String = "vorläufig",
    val unknownItem: (String) -> String = { "Unbekannter Artikel · $it" },
    val unresolvedLines: String =
        "Positionen mit unbekanntem Artikel: erst auflösen (Synchronisation) oder entfernen.",
    val remove: String = "Entfernen",
    val removeCode: String = "Entfernen",
    val removeCodeTitle: String = "Barcode entfernen",
    val removeCodeBody: (String, String) -> String = { code, itemName ->
        "Den Code $code von „$itemName“ entfernen? Ein Scan dieses Codes findet den Artikel danach nicht mehr."
    },
    val codes: String = "BARCODES",
    val noCodes: String = "Keine Barcodes hinterlegt.",
    val close: String = "Schließen",
    val receiptTooLarge: String = "Belege zu groß (max. 25 MB) – Seite entfernen",
    val receiptSize: (String) -> String = { "$it von 25 MB" },
    val recapture: String = "Neu aufnehmen",
    val pageUp: String = "Hoch",
    val pageDown: String = "Runter",
    val reimbursement: String = "Privat (Erstattung)",
) {
    // Keeps one ready-made default instance that screens can share instead of constructing their
    // own.
    companion object {
        /**
         * Created once, when the companion is first used. InventoryStrings is not a data class, so
         * equality is by reference, and reusing this one object keeps the strings equal from one
         * recomposition to the next.
         */
        val german = InventoryStrings()
    }
}

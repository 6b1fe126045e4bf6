/*
 * Holds the German texts of the scan dialog as constructor defaults of one class, so a caller can
 * replace single texts by named arguments and keep the rest. Fixed labels are plain strings. Texts
 * that depend on a count or an item name are functions: codeCount(1) gives "1 Code" and
 * codeCount(3) gives "3 Codes", itemCountOf(5, 12) gives "5 von 12", and nameTaken, knownBody and
 * deactivatedBody put the given name inside German quotation marks.
 */
package app.caltetor.stwrd.ui.inventory

/**
 * German labels of the scan dialog.
 */
class ScanDialogStrings(
    val cancel: String = "Abbrechen",
    val back: String = "Zurück",
    val create: String = "Anlegen",
    val unknownCode: String = "Unbekannter Code",
    val createNew: String = "Neuen Artikel anlegen",
    val attachExisting: String = "Zu bestehendem Artikel",
    val searchItem: String = "Artikel suchen",
    val noMatches: String = "Keine Treffer.",
    val itemCount: (Int) -> String = { "$it Artikel" },
    val itemCountOf: (Int, Int) -> String = { shown, total -> "$shown von $total" },
    val codeCount: (Int) -> String = { if (it == 1) "1 Code" else "$it Codes" },
    val name: String = "Bezeichnung",
    val brand: String = "Marke",
    val unit: String = "Einheit",
    val unitPlaceholder: String = "Flasche",
    val price: String = "Preis (€)",
    val pack: String = "GEBINDE",
    val unitsPerPack: String = "Einheiten pro Gebinde",
    val lowStock: String = "Mindestbestand",
    val deposit: String = "Pfand je Einheit (€)",
    val optional: String = "optional",
    val nameTaken: (String) -> String = { "Ein Artikel namens „$it“ existiert bereits." },
    val useExisting: String = "Vorhandenen verwenden",
    val createAnyway: String = "Trotzdem anlegen",
    val knownTitle: String = "Artikel bereits vorhanden",
    val deactivatedTitle: String = "Artikel ist deaktiviert",
    val knownBody: (String) -> String = {
        "Dieser Code gehört zu „$it“. Der Artikel war nur noch nicht auf diesem Gerät. Kurz warten und erneut scannen."
    },
    val deactivatedBody: (String) -> String = {
        "Dieser Code gehört zu „$it“. Der Artikel ist deaktiviert und erscheint deshalb nicht in der Liste. Neu anlegen würde ihn doppeln."
    },
    val stock: String = "Bestand",
    val close: String = "Schließen",
    val reactivate: String = "Wieder aktivieren",
    val cameraTitle: String = "Kamera freigeben",
    val cameraBody: String =
        "Zum Scannen der Barcodes auf Flaschen und Kisten braucht stwrd Zugriff auf die Kamera des Geräts. Es wird nur der Code gelesen; es werden keine Bilder gespeichert oder an den Server gesendet.",
    val cameraDeniedBody: String =
        "Der Kamerazugriff wurde abgelehnt. Bitte in den Systemeinstellungen unter Datenschutz → Kamera für stwrd erlauben und dann erneut auf „Kamera“ tippen.",
    val cameraAllow: String = "Kamera erlauben",
) {
    // The companion holds one instance built with every default, so callers can share it instead
    // of constructing their own.
    companion object {
        /**
         * Every property is a read-only val, so this shared instance keeps its texts; a variant
         * needs a new instance, for example ScanDialogStrings(cancel = "...").
         */
        val german = ScanDialogStrings()
    }
}

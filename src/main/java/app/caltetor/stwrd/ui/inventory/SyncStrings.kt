/*
 * Supplies the sync screen and purchase result sheet with their wording, each as a read-only
 * constructor parameter defaulting to German, so a caller can swap one phrase or a whole language
 * with named arguments and keep the rest. Callers format counts, names, amounts and ages
 * themselves and pass them to the phrase functions. Only stripFailed branches on its input: 1
 * gives "1 Änderung wurde nicht gesendet…", while 0 or 3 gives the plural sentence with that
 * number. The class never chooses among ageJustNow, ageMinutes, ageHours and ageDays; whoever
 * formats an age picks one and passes its text to stripOffline.
 */
package app.caltetor.stwrd.ui.inventory

/**
 * All user-facing text on the sync screen and its result sheet, German by default.
 *
 * Parameterized phrases are lambdas.
 */
class SyncStrings(
    /* ---- chrome ---- */
    val back: String = "Zurück",
    val title: String = "Synchronisation",
    val sendNow: String = "Jetzt senden",
    val nothing: String = "Alles ist auf dem Server.",

    /* ---- section headers ---- */
    val conflicts: String = "KONFLIKTE",
    val errors: String = "FEHLER",
    val waiting: String = "WARTET",

    /* ---- conflict notes ---- */
    val conflictCode: (String) -> String = { holder -> "Dieser Barcode gehört bereits zu $holder" },
    val conflictName: (String) -> String = { name -> "Ein Artikel namens $name existiert bereits" },
    val conflictInactive: (String) -> String = { name -> "$name (deaktiviert)" },
    val blockedBy: (String) -> String = { reason -> "Blockiert: $reason" },

    /* ---- conflict actions ---- */
    val useExisting: String = "Vorhandenen verwenden",
    val openPurchase: String = "Zum Einkauf",
    val openStocktake: String = "Zur Inventur",
    val keepBoth: String = "Beide behalten",
    val edit: String = "Ändern",
    val discard: String = "Verwerfen",
    val retry: String = "Erneut versuchen",

    /* ---- discard confirmation ---- */
    val discardTitle: String = "Verwerfen",
    val discardBody: String = "Diese Änderung verwerfen?",
    val discardBodyWithDependents: (String) -> String =
        { labels -> "Diese Änderung verwerfen? Damit entfallen auch: $labels" },

    /* ---- edit dialog ---- */
    val editTitle: String = "Artikel ändern",
    val editName: String = "Name",
    val editCode: String = "Barcode (optional)",
    val cancel: String = "Abbrechen",
    val save: String = "Speichern",
    val editUnchanged: String = "Name oder Barcode ändern, sonst weist der Server den Artikel erneut zurück.",

    /* ---- row labels ---- */
    val purchaseRow: (lines: Int) -> String = { n -> "Einkauf (${n} Positionen)" },
    val receiptRow: (pages: Int) -> String = { n -> "Beleg (${n} Seiten)" },
    val newItemRow: (String) -> String = { name -> "Neuer Artikel $name" },
    val priceRow: (String) -> String = { item -> "Preis für $item" },
    val codeRow: (String) -> String = { item -> "Code für $item" },
    val removeCodeRow: (String) -> String = { item -> "Code entfernt von $item" },
    val activeRow: (String) -> String = { item -> "Aktivierung von $item" },
    val stocktakeRow: (counts: Int) -> String = { n -> "Inventur (${n} Artikel)" },
    val catalogRow: String = "Katalogänderung",
    val changeRow: String = "Änderung",

    /* ---- strip ---- */
    val stripFailed: (count: Int) -> String = { n ->
        if (n == 1) "1 Änderung wurde nicht gesendet: antippen zum Lösen"
        else "$n Änderungen wurden nicht gesendet: antippen zum Lösen"
    },
    val stripOfflineNoCache: String =
        "Offline: noch kein Bestand vom Server. Änderungen werden gesammelt und später gesendet.",
    val stripOffline: (ago: String) -> String =
        { ago -> "Offline: Stand $ago. Änderungen werden gesammelt und später gesendet." },

    /* ---- "as of" ages ---- */
    val ageJustNow: String = "von gerade eben",
    val ageMinutes: (min: Long) -> String = { m -> "von vor $m Min." },
    val ageHours: (h: Long) -> String = { h -> "von vor $h Std." },
    val ageDays: (d: Long) -> String = { d -> "von vor $d Tagen" },

    /* ---- purchase result sheet ---- */
    val resultRefusedTitle: String = "Einkauf zurückgewiesen",
    val resultRefusedBody: (String) -> String = { detail ->
        "Der Server hat den Einkauf nicht angenommen ($detail). " +
            "Er bleibt unter Synchronisation und kann dort erneut gesendet oder verworfen werden."
    },
    val resultQueuedTitle: String = "Einkauf in der Warteschlange",
    val resultQueuedBody: String =
        "Beleg und Einkauf sind gespeichert und werden gesendet, sobald eine Verbindung besteht.",
    val resultTotal: (String) -> String = { amount -> "Summe $amount" },
    val resultDoneTitle: String = "Einkauf abgeschlossen",
    val resultClubCard: String = "Als Buchung verbucht (Vereinskarte).",
    val resultOwes: String = "Mehr Leergut zurück als eingekauft.",
    val resultReimbursement: String = "Als Erstattungsantrag an die Finanzstelle übermittelt.",
    val resultError: String = "Fehler",
    val done: String = "Fertig",
    val owesLine: (member: String, amount: String) -> String =
        { member, amount -> "$member schuldet dem Verein $amount" },
    val theMember: String = "Das Mitglied",
    val invoice: (number: String) -> String = { num -> "Rechnung $num" },
    val owesHint: String =
        "Bitte per Überweisung zahlen und die Rechnungsnummer als Verwendungszweck angeben. " +
            "Die Rechnung geht zusätzlich per E-Mail raus.",
) {
    // Holds a shared default instance, so code that only needs the German texts can use
    // SyncStrings.german instead of building its own object. Other languages come from
    // constructing SyncStrings with overridden arguments, not from this companion.
    companion object {
        /**
         * Created once, with every default, when the companion is first initialized, and then
         * reused by every caller that reads it. Every property is a val holding a String or a
         * lambda that only inserts its arguments, so no reader can alter the texts another reader
         * sees. For example, german.resultTotal("12,50 €") yields "Summe 12,50 €", and
         * german.owesLine("Das Mitglied", "3,00 €") yields "Das Mitglied schuldet dem Verein 3,00
         * €".
         */
        val german: SyncStrings = SyncStrings()
    }
}

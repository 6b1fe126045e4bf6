/*
 * Drives the bar screens end to end as the admin. Each test pairs the app, unlocks with the admin
 * PIN and picks an event, then taps and types through tabs, cash counts and sales, waiting on
 * visible texts. Two helpers set up the common starting points: an open event, and an open guest
 * tab. waitLines checks results only after pending commands have drained, so assertions compare
 * against what the server has confirmed. Offline tests stop the server and start it again on the
 * same port, so the app reconnects to the address it was paired with.
 */
package app.caltetor.stwrd.android

import org.junit.Test

/** The bar jobs B1-B13 (jobs.md), signed in as the admin Anna Becker. */
class BarJobsTest : AppTest() {
    /**
     * The wait for the lock screen to disappear comes before tapping the event, because the event
     * list cannot be reached while the PIN pad shows. The final wait confirms that the event's bar
     * screen is open.
     */
    private fun openBar(event: String = "Sommerfest") {
        pair(); enterPin("482619"); tap("Anmelden"); waitFor("Mit persönlicher PIN anmelden", gone = true)
        tap(event); waitFor("Zurück zu allen Veranstaltungen")
    }

    /**
     * Opens a guest tab under [name] and then taps its entry, so the tab's detail screen is
     * showing when this returns; the close button's text marks that screen.
     */
    private fun openGuestTab(name: String) {
        tap("Gast-Deckel"); type("Name", name); tap("Öffnen"); tap(name); waitFor("Schließen")
    }

    /** Waits until no command is pending (the screen shows the stand-in's snapshot), then until [lines] show one after another. */
    private fun waitLines(vararg lines: String) {
        waitFor("Online · ", gone = true)
        // screen() puts one node per line, so joining with newlines requires the lines to be
        // consecutive nodes. For example, "Summe" then "5,00 €" matches only if the amount node
        // directly follows the label.
        val want = lines.joinToString("\n")
        waitUntil(failure = { "not shown: $want\n${screen()}" }) { want in screen() }
    }

    @Test
    fun choosesEventsAndShowsClosedTabs() { // B1 B2 B4
        // This event starts with one open and two closed tabs. The toggle shows and hides the
        // closed ones, and switching events changes the counts.
        openBar("Jahreshauptversammlung")
        waitFor("1 offen · 2 geschlossen")
        tap("Geschlossene zeigen"); waitFor("Carla Wendt"); waitFor("Gerd Gast")
        tap("Geschlossene ausblenden"); waitFor("Carla Wendt", gone = true)
        tap("Zurück zu allen Veranstaltungen"); tap("Sommerfest"); waitFor("1 offen · 0 geschlossen")
    }

    @Test
    fun sendsWhatWasQueuedOfflineWhenItsEventIsChosenAgain() { // B1 B6
        openBar(); openGuestTab("Gerd")
        // The port is kept so the server can be started again at the same address later.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop(); waitFor("Offline")
        // The sale is entered while offline, and the status line must show it before the tab is
        // left.
        tap("Alkoholfrei"); tap("Softdrink"); tap("Cola"); waitFor("Offline · 1 offen")
        tap("Schließen"); tap("Zurück zu allen Veranstaltungen"); tap("Jahreshauptversammlung")
        // The longer timeout lets the app notice that the server is back. The queued sale is only
        // expected on the first event's tab after that event is chosen again.
        server.start(port); waitFor("1 offen · 2 geschlossen", seconds = 40); waitFor("Online · 1 offen")
        tap("Zurück zu allen Veranstaltungen"); tap("Sommerfest"); waitLines("Gerd offen 2,50 €")
    }

    @Test
    fun opensMemberAndGuestTabs() { // B3
        openBar()
        tap("Mitglied"); tap("Emma Fuchs"); waitLines("Emma Fuchs offen")
        // Opening with an empty name must leave the name field showing, so the dialog has stayed
        // open.
        tap("Gast-Deckel"); tap("Öffnen"); waitFor("Name") // an empty name is not accepted
        type("Name", "Gerd"); tap("Öffnen"); waitLines("Gerd offen"); waitFor("3 offen · 0 geschlossen")
    }

    @Test
    fun countsCashWithWitnesses() { // B5
        openBar()
        tap("Kassenstart"); type("Euro", "50"); tap("Bernd Scholz"); tap("Speichern")
        // The float of 50 euros is recorded with a witness. A later count of 48 leaves 50 − 48 =
        // 2,00 € short.
        tap("Kassensturz"); waitLines("Soll in der Kasse", "50,00 €")
        type("Gezählt (Euro)", "48"); waitFor("2,00 € fehlen")
        tap("Bernd Scholz"); tap("Speichern"); tap("Kassensturz ✓")
        // The attribution line must appear twice, one directly under the other, since the same two
        // people recorded both the starting count and the closing count.
        waitLines("Gezählt von Anna Becker · bestätigt von Bernd Scholz", "Gezählt von Anna Becker · bestätigt von Bernd Scholz")
    }

    @Test
    fun addsStepsAndVoidsLines() { // B6 B7 B8
        openBar(); openGuestTab("Gerd")
        tap("Alkoholfrei"); tap("Softdrink"); tap("Apfelschorle")
        waitLines("Softdrink · Apfelschorle 0,5 l", "2,50 € · 2,50 €", "×1")
        // Totals traced: two spritzers at 2,50 € make 5,00 €; a pils at 3,00 € makes 8,00 €;
        // voiding one spritzer leaves 5,50 €; voiding all the rest leaves the pils's 3,00 €.
        tap("Eins mehr"); waitLines("Summe", "5,00 €")
        tap("← Alkoholfrei"); tap("Bier"); tap("Pils"); tap("Pils 0,33 l"); waitLines("Summe", "8,00 €")
        tap("Storno"); tap("Softdrink · Apfelschorle 0,5 l"); waitLines("Summe", "5,50 €")
        tap("Alle"); waitLines("Summe", "3,00 €"); waitFor("Softdrink ·", gone = true)
    }

    @Test
    fun movesLinesToAnotherTabAndThroughTheClipboard() { // B9
        openBar()
        tap("Mitglied"); tap("Emma Fuchs"); openGuestTab("Gerd")
        tap("Bier"); tap("Pils"); tap("Pils 0,33 l"); waitLines("Summe", "3,00 €")
        // After the move this tab sums to 0,00 €, and the line shows as 2,50 € on the member's
        // tab, against 3,00 € here.
        tap("Auf anderen Deckel verschieben"); tap("Emma Fuchs"); waitLines("Summe", "0,00 €")
        tap("Schließen"); waitFor("Emma Fuchs offen 2,50 €")
        // The line then goes to the clipboard tab and from there back to the guest, where it is
        // 3,00 € again.
        tap("Emma Fuchs"); tap("Auf anderen Deckel verschieben"); tap("⎘  Zwischenablage"); waitLines("Summe", "0,00 €")
        tap("Schließen"); tap("Zwischenablage"); tap("Auf anderen Deckel verschieben"); tap("Gerd"); waitLines("Summe", "0,00 €")
        tap("Schließen"); waitFor("Gerd offen 3,00 €")
    }

    @Test
    fun youthMemberPricingAndTipChangeTheTab() { // B10
        openBar(); openGuestTab("Gerd")
        tap("Alkoholfrei"); tap("Softdrink"); tap("Cola"); waitLines("Offen", "2,50 €")
        // The youth discount is 20 % in both steps: 0,50 € of 2,50 €. After member pricing lowers
        // the sum to 2,00 €, it becomes 0,40 €, leaving 1,60 €.
        tap("Jugend"); waitLines("Jugendrabatt", "-0,50 €", "Offen", "2,00 €")
        tap("Mitgliedspreis"); waitLines("Summe", "2,00 €", "Jugendrabatt", "-0,40 €", "Offen", "1,60 €")
        // Paying 2 € against 1,60 € offers the 0,40 € excess as a tip. After the tip toggle is
        // tapped, the same payment no longer offers it.
        tap("Bezahlen"); type("Bezahlt (Euro)", "2"); waitFor("Trinkgeld 0,40 € für"); tap("Abbrechen")
        tap("Trinkgeld"); waitLines("Bezahlen"); tap("Bezahlen"); type("Bezahlt (Euro)", "2"); waitFor("Trinkgeld 0,40 € für", gone = true)
    }

    @Test
    fun addsAFreeItemPaysAndReopens() { // B11 B12
        openBar(); openGuestTab("Gerd")
        tap("Freier Posten"); type("Bezeichnung", "Kuchen"); type("Preis (Euro)", "1,50"); tap("Hinzufügen")
        waitLines("Kuchen", "1,50 € · 1,50 €")
        // Paying 1 € of 1,50 € leaves 0,50 € short. The second matching button, index 1, confirms
        // the partial payment, and the tab closes with 0,50 € still open.
        tap("Bezahlen"); type("Bezahlt (Euro)", "1"); waitFor("0,50 € fehlen"); tap("Bezahlen", 1)
        tap("Geschlossene zeigen"); tap("Gerd offen 0,50 €"); waitLines("Bezahlt bar", "1,00 €", "Offen", "0,50 €")
        // Reopening drops the cash payment, so the open amount returns to the full 1,50 €.
        tap("Wieder öffnen"); waitLines("Offen", "1,50 €"); waitFor("2 offen · 0 geschlossen")
    }

    @Test
    fun showsARefusedCommand() { // B13
        openBar()
        // Paying the clipboard tab is refused, and the reason stays on screen until OK dismisses
        // it.
        tap("Zwischenablage"); tap("Bezahlen"); tap("Bezahlen", 1)
        waitFor("Abgelehnt: clipboard tab"); tap("OK"); waitFor("Abgelehnt", gone = true)
    }
}

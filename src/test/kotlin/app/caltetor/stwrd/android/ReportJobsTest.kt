package app.caltetor.stwrd.android

import org.junit.Test

/** Reports (R1-R2): an admin's past events from the event picker, and one event's report, with the stand-in's figures. */
class ReportJobsTest : AppTest() {
    private fun unlockAsAdmin() { pair(); enterPin("482619"); tap("Anmelden"); waitFor("Mit persönlicher PIN anmelden", gone = true) }

    private fun showsAll(vararg texts: String) = screen().let { s -> texts.forEach { check(it in s) { "not shown: $it\n$s" } } }

    @Test
    fun r1ListShowsTheEventsFiguresAndRetryLoadsItOnceTheServerIsBack() {
        val port = server.baseUrl.substringAfterLast(':').toInt()
        unlockAsAdmin()
        server.stop()
        tap("Letzte Events")
        waitFor("Keine Verbindung")
        server.start(port)
        tap("Erneut versuchen")
        waitFor("Jahreshauptversammlung")
        // Paid tabs of 11,00 € (cash, with 1,00 € over) and 5,00 € (card); 4,56 € of stock sold.
        showsAll("Sommerfest", "2 Teilnehmer", "16,00 €", "Gewinn 11,44 €")
        waitFor("Keine Verbindung", gone = true)
    }

    @Test
    fun r2ReportShowsRevenueByMethodTipsShortfallAttendanceTopItemsAndCategories() {
        server.state.events["ev-jhv"]!!.tabs.last().paid = 450
        unlockAsAdmin()
        tap("Letzte Events")
        tap("Jahreshauptversammlung")
        waitFor("EINNAHMEN")
        showsAll("UMSATZ\n15,50 €", "Bargeld\n11,00 €", "Karte\n4,50 €", "Trinkgeld · Verein\n1,00 €", "gezahlt)\n0,50 €",
            "TEILNEHMER\n2", "3× Pils\n7,50 €", "2× Softdrink\n5,00 €", "Essen\n3,50 €")
    }
}

/*
 * Tests the app shell around sign-in and connectivity: pairing errors, PIN attempts, locking,
 * role-dependent sections and server alerts. It also covers how a change queued offline behaves
 * when the server reports an outdated build or a revoked device. tabWhileOffline is the shared
 * setup for the last three tests. It leaves one guest tab queued while the server is down and
 * returns the port, so each test can restart the server there after changing how it behaves.
 */
package app.caltetor.stwrd.android

import app.caltetor.proto.v1.stwrd.DeviceKind
import app.caltetor.stwrd.ui.provisioning.SetupErrorStrings
import org.junit.Assert.assertFalse
import org.junit.Test

/** The shell's jobs S1-S8 (pairing, PIN lock, sections, alerts, outdated, revoked, connection). */
class ShellJobsTest : AppTest() {
    private fun unlock(pin: String) { enterPin(pin); tap("Anmelden") }

    /** Unlocked at Sommerfest, a guest tab opened while the stand-in is stopped; returns its port. */
    private fun tabWhileOffline(): Int {
        pair(); unlock("482619"); tap("Sommerfest"); waitFor("Gast-Deckel")
        server.stop(); waitFor("Offline")
        tap("Gast-Deckel"); type("Name", "Gerd"); tap("Öffnen"); waitFor("Offline · 1 offen")
        return server.baseUrl.substringAfterLast(':').toInt()
    }

    @Test
    fun s1PairingSaysWhyACodeFails() {
        // Provisioning the last setup code on the server first makes it spent, so the app must
        // report that instead of pairing; an unknown code gets its own message.
        val spent = server.state.setupCodes.last().also { server.state.provision(it, DeviceKind.DEVICE_KIND_ANDROID) }
        type("Setup-Code", spent); tap("Provisionieren"); waitFor(SetupErrorStrings.german.codeSpent)
        type("Setup-Code", "aaa-bbb-ccc-ddd-eee-fff"); tap("Provisionieren"); waitFor(SetupErrorStrings.german.codeUnknown)
        pair()
    }

    @Test
    fun s2PinUnlocksAndWrongPinsCountDown() {
        pair()
        // Two wrong PINs only warn. The third triggers the lockout text, after which the remaining
        // count reads 7 attempts.
        repeat(2) { unlock("000000"); waitFor("Falsche PIN") }
        unlock("000000"); waitFor("Zu viele Fehlversuche · noch")
        waitFor("Falsche PIN · noch 7 Versuche")
        unlock("482619"); waitFor("Anna Becker")
    }

    @Test
    fun s3LocksNowAndWhenIdle() {
        // An auto-lock of 1 starts the idle countdown at 0:01, so the lock screen returns within
        // the longer wait.
        server.state.autoLock = 1
        pair(); unlock("482619"); waitFor("Anna Becker")
        tap("Sperren"); waitFor("Mit persönlicher PIN anmelden")
        unlock("482619"); waitFor("Auto-Sperre in 0:01")
        waitFor("Mit persönlicher PIN anmelden", seconds = 30)
    }

    @Test
    fun s4AdminsSeeMoreSectionsAndBackReturnsToBar() {
        // This PIN belongs to a member without admin rights, who does not get the stock section.
        pair(); unlock("7A3K9P"); waitFor("Bernd Scholz")
        assertFalse(shows("Bestand"))
        tap("Sperren"); unlock("482619"); tap("Bestand"); waitFor("6 Artikel")
        // System back from an admin section returns to the event's bar screen.
        app.get().onBackPressedDispatcher.onBackPressed()
        waitFor("Sommerfest")
    }

    @Test
    fun s5ServerAlertShowsAndIsDismissed() {
        pair(); unlock("482619"); waitFor("Anna Becker")
        server.pushAlert("a1", "Kühlschrank defekt")
        tap("Meldung schließen"); waitFor("Kühlschrank defekt", gone = true)
    }

    @Test
    fun s6OutdatedBuildWaitsWithItsBacklogUntilAccepted() {
        val port = tabWhileOffline()
        // Brought back as outdated, the server holds the queued entry, and the app must count it.
        // Once accepted, the app goes on to the lock screen and the notice stays gone.
        server.outdated = true; server.start(port)
        waitFor("Bitte App aktualisieren"); waitFor("1 Eintrag wartet noch")
        server.outdated = false; tap("Erneut versuchen")
        waitFor("Mit persönlicher PIN anmelden"); settle(2000)
        assertFalse(shows("Bitte App aktualisieren"))
    }

    @Test
    fun s7RevokedDeviceShowsItsBacklogAndPairsAgain() {
        val port = tabWhileOffline()
        // Revoking the paired device before the restart makes the app show the unsent entry and
        // offer re-pairing with a setup code.
        server.revoke(server.state.devices.first().id); server.start(port)
        waitFor("Tablet getrennt"); waitFor("1 Eintrag wurde nicht übertragen")
        type("Setup-Code", server.state.setupCodes.first()); tap("Neu koppeln")
        waitFor("Mit persönlicher PIN anmelden")
    }

    @Test
    fun s8TopBarShowsOfflineWithPendingUntilBack() {
        // Restarting on the returned port is enough for the status line to switch to online and
        // clear the pending count.
        server.start(tabWhileOffline())
        waitFor("Online"); waitFor("· 1 offen", gone = true)
    }
}

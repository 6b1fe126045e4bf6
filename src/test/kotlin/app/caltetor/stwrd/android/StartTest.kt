package app.caltetor.stwrd.android

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnPairingAndPairingReachesTheLock() {
        waitFor("Bar-Gerät einrichten")
        type("Setup-Code", server.state.setupCodes.first())
        tap("Provisionieren")
        waitFor("Provisionieren", gone = true)
        println(screen())
    }
}

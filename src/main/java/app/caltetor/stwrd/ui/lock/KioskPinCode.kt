package app.caltetor.stwrd.ui.lock

/**
 * The kiosk PIN code: a fixed number of characters from a restricted alphabet.
 */
object KioskPinCode {
    const val LENGTH = 6

    /** The only characters a code may contain. */
    const val ALPHABET = "0123456789ACEFHKMPRX"

    /**
     * Length and alphabet must both match, so lowercase letters are rejected.
     */
    fun complete(code: String): Boolean = code.length == LENGTH && code.all { ALPHABET.contains(it) }
}

package app.caltetor.stwrd.ui.lock

/**
 * The wrong-PIN wait curve: the first two failures are free, the third through
 * ninth wait 10, 20, 40, 60, 120, 180 and 300 seconds, and ten failures block.
 *
 * Pure arithmetic; the caller keeps the failure count and the time of the last failure.
 */
object PinPenalty {
    const val FREE_ATTEMPTS = 2
    const val LOCKOUT_ATTEMPTS = 10

    private val WAIT_SECONDS = intArrayOf(10, 20, 40, 60, 120, 180, 300)

    /** The wait armed by the [failures]-th consecutive wrong PIN. */
    fun waitSeconds(failures: Int): Int {
        // At ten or more failures there is no wait; blocked() reports the lockout instead.
        if (failures <= FREE_ATTEMPTS || failures >= LOCKOUT_ATTEMPTS) return 0
        // Failure 3 reads index 0 (10 s), and failure 9 reads index 6 (300 s).
        return WAIT_SECONDS[(failures - FREE_ATTEMPTS - 1).coerceIn(0, WAIT_SECONDS.lastIndex)]
    }

    /**
     * What is still owed, given how long ago the last wrong PIN was entered.
     */
    fun remainingSeconds(failures: Int, msSinceLastFailure: Long): Int {
        val wait = waitSeconds(failures)
        if (wait == 0) return 0
        // A negative elapsed time counts as zero, so the full wait is still owed.
        val elapsed = (msSinceLastFailure / 1000L).coerceAtLeast(0L)
        return (wait - elapsed).coerceIn(0L, wait.toLong()).toInt()
    }

    fun attemptsRemaining(failures: Int): Int = (LOCKOUT_ATTEMPTS - failures).coerceAtLeast(0)

    fun blocked(failures: Int): Boolean = failures >= LOCKOUT_ATTEMPTS
}

package app.caltetor.stwrd.ui.lock

/**
 * Idle time counts only beyond GRACE_SECONDS: with a 60 s timeout, 70 s idle charges 55 s and
 * leaves 5; locking starts at 75 s.
 */
object AutoLock {
    // Idle seconds that never count against the timeout.
    const val GRACE_SECONDS = 15L

    // Inactivity that counts against the timeout, in whole seconds.
    private fun chargeable(idleMs: Long): Long = (idleMs / 1000L - GRACE_SECONDS).coerceAtLeast(0L)

    // Whole seconds left before the lock.
    fun remainingSeconds(idleMs: Long, autoLockSeconds: Int): Int =
        (autoLockSeconds - chargeable(idleMs)).coerceIn(0L, autoLockSeconds.toLong()).toInt()

    // A timeout of 0 or less disables automatic locking.
    fun shouldLock(idleMs: Long, autoLockSeconds: Int): Boolean =
        autoLockSeconds > 0 && chargeable(idleMs) >= autoLockSeconds
}

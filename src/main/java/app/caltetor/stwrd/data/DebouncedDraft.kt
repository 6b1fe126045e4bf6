package app.caltetor.stwrd.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounced-persist helper for the "type a draft, write after idle" pattern.
 *
 * [offer] records the latest value and (re)starts a [debounceMs] timer; when it
 * fires, [save] is called with the newest offered value. Earlier offers that
 * were replaced before the timer fired are never saved.
 *
 * Lifecycle:
 *  - [flush] writes the pending value immediately and cancels the outstanding
 *    timer, without closing.
 *  - [finish] drops any pending value, closes the helper and runs its clear
 *    callback.
 */
class DebouncedDraft<T>(
    private val scope: CoroutineScope,
    private val debounceMs: Long,
    private val save: (T) -> Unit,
) {
    private var latest: T? = null
    private var job: Job? = null
    private var closed = false

    /** Stage [value]; it is persisted once [debounceMs] elapses with no newer offer. */
    fun offer(value: T) {
        if (closed) return
        latest = value
        // Cancelling the earlier timer means only the newest offer's timer can fire.
        job?.cancel()
        job = scope.launch {
            delay(debounceMs)
            // flush() cancels this same job, but save still runs because nothing after the cancel
            // suspends.
            flush()
        }
    }

    /** Write the pending value now (if any) and cancel the outstanding timer. */
    fun flush() {
        if (closed) return
        val value = latest ?: return
        // Clearing before save means a later flush or timer won't save the same value twice.
        latest = null
        job?.cancel()
        job = null
        save(value)
    }

    /**
     * Close the helper, cancel the timer and drop the pending value without
     * saving it, then run [clear]. Subsequent [offer] / [flush] calls are no-ops.
     */
    fun finish(clear: () -> Unit) {
        closed = true
        job?.cancel()
        job = null
        latest = null
        clear()
    }

    /** True once [finish] has run. */
    val isClosed: Boolean get() = closed
}

package app.caltetor.stwrd.sync

import app.caltetor.stwrd.data.AvatarRepository
import app.caltetor.stwrd.ui.lock.LockController

/**
 * Discards the local state left behind by a previous pairing.
 */
class PairingReset(
    private val bar: BarStore,
    private val inventory: InventoryStore,
    private val lock: LockController,
    private val avatars: AvatarRepository,
) {
    /**
     * Purge the previous pairing's local footprint: the bar's and the
     * inventory's queues, the lock state, and every fetched avatar.
     */
    suspend fun forgetPreviousPairing() {
        bar.discardQueue()
        inventory.discardQueue()
        lock.forget()
        // Long.MAX_VALUE as the cutoff puts every fetch time before it, so all fetched avatars are
        // evicted.
        avatars.evictFetchedBefore(Long.MAX_VALUE)
    }
}

package app.caltetor.stwrd.ui.inventory

import app.caltetor.stwrd.sync.InventoryStore

/** Kick a drain pass immediately. */
suspend fun drainStore(store: InventoryStore) {
    // Every resolve-and-drain action below goes through this one call to start the pass.
    store.drain()
}

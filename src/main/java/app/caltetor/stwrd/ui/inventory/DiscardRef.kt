package app.caltetor.stwrd.ui.inventory

import app.caltetor.stwrd.sync.InventoryStore

/** Drop a pending row. */
suspend fun discardRef(store: InventoryStore, ref: String) {
    // No drain pass is kicked here, unlike the other resolve actions.
    store.outbox.discard(ref)
}

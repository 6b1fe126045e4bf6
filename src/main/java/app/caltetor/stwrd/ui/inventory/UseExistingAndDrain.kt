package app.caltetor.stwrd.ui.inventory

import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.OutboxRow

/** Resolve a pending conflict by using the existing item [existingId], then drain. */
suspend fun useExistingAndDrain(store: InventoryStore, row: OutboxRow, existingId: String) {
    // Restore the row to active unless the conflicting item is known to be inactive.
    store.outbox.useExisting(
        row.clientRef,
        existingId,
        row.conflictItemActive != false,
    )
    // Drain runs after useExisting so this pass sees the row's updated state.
    drainStore(store)
}

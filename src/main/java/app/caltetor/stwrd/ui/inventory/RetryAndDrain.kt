package app.caltetor.stwrd.ui.inventory

import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.OutboxRow

/** Put a rejected item back in the queue and kick a drain pass. */
suspend fun retryAndDrain(store: InventoryStore, row: OutboxRow) {
    store.outbox.retry(row.clientRef)
    // Drain after retry so this pass picks up the re-queued row.
    drainStore(store)
}

package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.OutboxRow

/**
 * "Replace existing" for a create conflict: set `forceCreate` on the create command and
 * re-queue it with the same client ref, then kick a drain pass.
 */
suspend fun replaceCreateAndDrain(store: InventoryStore, row: OutboxRow, cmd: Command, create: CreateInventoryItem) {
    // Same clientRef ties the re-queued command to this row; cmd and create are copied with
    // forceCreate set.
    store.outbox.replace(row.clientRef, cmd.copy(create_inventory_item = create.copy(force_create = true)))
    drainStore(store)
}

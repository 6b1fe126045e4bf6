package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.OutboxRow

/**
 * "Replace existing" for an edit conflict: put the edited item into the create command,
 * re-queue it with the same client ref, then kick a drain pass.
 */
suspend fun replaceEditedAndDrain(
    store: InventoryStore,
    row: OutboxRow,
    cmd: Command,
    edited: CreateInventoryItem,
) {
    // Unlike the create case, forceCreate is not set here; edited goes in as given, same
    // clientRef.
    store.outbox.replace(row.clientRef, cmd.copy(create_inventory_item = edited))
    drainStore(store)
}

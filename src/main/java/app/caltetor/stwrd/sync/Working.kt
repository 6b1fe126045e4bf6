package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.InventorySnapshot

/**
 * An inventory snapshot together with the ids of the items that still have pending changes.
 */
data class Working(
    val snapshot: InventorySnapshot,
    val pendingItemIds: Set<String>,
)

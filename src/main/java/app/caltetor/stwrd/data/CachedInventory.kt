package app.caltetor.stwrd.data

import app.caltetor.proto.v1.stwrd.InventorySnapshot

/** Inventory snapshot plus the time it was received. */
data class CachedInventory(
    val value: InventorySnapshot,
    val receivedAtEpochMs: Long,
)

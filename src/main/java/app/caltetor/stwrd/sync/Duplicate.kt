package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.InventoryItem

/**
 * The outcome of scanning a code already present locally: the code and the item it belongs to.
 */
data class Duplicate(
    val code: String,
    val item: InventoryItem,
    /** Whether [item] is still active. */
    val active: Boolean,
)

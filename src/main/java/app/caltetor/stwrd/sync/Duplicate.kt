package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.InventoryItem

/**
 * A queued create that clashes with a known item: the conflict code (`duplicate_code` or
 * `duplicate_name`) and the item it clashes with.
 */
data class Duplicate(
    val code: String,
    val item: InventoryItem,
    /** Whether [item] is still active. */
    val active: Boolean,
)

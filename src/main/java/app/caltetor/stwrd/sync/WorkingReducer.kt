package app.caltetor.stwrd.sync

import app.caltetor.stwrd.data.CachedInventory

/**
 * Combines the cached inventory with the pending outbox rows into the working snapshot
 * the UI displays. Returns null when no inventory is cached.
 */
internal fun workingReducer(
    cacheRow: CachedInventory?,
    outboxRows: List<OutboxRow>
): Working? {
    val lkg = cacheRow?.value ?: return null
    val pending = outboxRows
        .filter { it.status == OutboxRow.Status.Pending }
    val pendingCommands = pending.mapNotNull { it.command }
    val pendingPurchases = pending.mapNotNull { it.purchase }
    return LocalInventoryReducer.reduce(lkg, pendingCommands, pendingPurchases)
}

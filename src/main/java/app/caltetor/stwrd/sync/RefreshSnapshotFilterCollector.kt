package app.caltetor.stwrd.sync

import app.caltetor.stwrd.data.CachedInventory

import kotlinx.coroutines.flow.FlowCollector

/**
 * Null values are dropped, so downstream sees only non-null inventories; one received exactly at
 * connectedAtMs counts as fresh.
 */
internal class RefreshSnapshotFilterCollector(
    private val collector: FlowCollector<CachedInventory>,
    private val store: InventoryStore
) : FlowCollector<CachedInventory?> {
    override suspend fun emit(value: CachedInventory?) {
        // A cached inventory received before this connection is not a fresh server snapshot.
        // Only forward one the server delivered after we connected.
        if (value != null && value.receivedAtEpochMs >= store.connectedAtMs) collector.emit(value)
    }
}

/*
 * Wraps a nullable cached-inventory flow so collectors receive only non-null inventories received
 * at or after the store's connectedAtMs.
 */
package app.caltetor.stwrd.sync

import app.caltetor.stwrd.data.CachedInventory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RefreshSnapshotFilterFlow(
    private val flow: Flow<CachedInventory?>,
    private val store: InventoryStore
) : Flow<CachedInventory> {
    override suspend fun collect(collector: FlowCollector<CachedInventory>) {
        flow.collect(RefreshSnapshotFilterCollector(collector, store))
    }
}

/*
 * Writes every inventory snapshot it collects into the store's cache, one put per emission.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.InventorySnapshot

import kotlinx.coroutines.flow.FlowCollector

private class StartCacheCollector(
    private val store: InventoryStore
) : FlowCollector<InventorySnapshot> {
    override suspend fun emit(value: InventorySnapshot) { store.cache.put(value) }
}

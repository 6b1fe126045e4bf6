package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.InventorySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps a [Working] projection to its snapshot view, preserving null-absent semantics.
private class SnapshotMapFlow(
    private val flow: Flow<Working?>
) : Flow<InventorySnapshot?> {
    override suspend fun collect(collector: FlowCollector<InventorySnapshot?>) {
        // Each downstream collect re-collects the upstream flow with a fresh collector.
        flow.collect(SnapshotMapCollector(collector))
    }
}

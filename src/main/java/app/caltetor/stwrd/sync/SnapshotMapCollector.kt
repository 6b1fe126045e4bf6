package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.InventorySnapshot

import kotlinx.coroutines.flow.FlowCollector

// Maps a [Working] projection to its snapshot view, preserving null-absent semantics.
internal class SnapshotMapCollector(
    private val collector: FlowCollector<InventorySnapshot?>
) : FlowCollector<Working?> {
    /**
     * Every upstream value yields exactly one emission; nothing is filtered or deduplicated here.
     */
    override suspend fun emit(value: Working?) { collector.emit(value?.snapshot) }
}

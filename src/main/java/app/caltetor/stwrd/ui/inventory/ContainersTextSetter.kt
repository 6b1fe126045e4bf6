/*
 * Writes each edited containers string into the shared map under the bound item's id, replacing
 * that item's earlier text.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.caltetor.proto.v1.stwrd.InventoryItem

/** Forwards [CountRowView]'s on-containers-change to the containers map. */
internal class ContainersTextSetter(
    private val containersText: SnapshotStateMap<String, String>,
    private val item: InventoryItem,
) : (String) -> Unit {
    override fun invoke(it: String) {
        containersText[item.id] = it
    }
}

/*
 * Writes each edited count string into the count map under the bound item's id, overwriting that
 * item's previous text.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.caltetor.proto.v1.stwrd.InventoryItem

/** Forwards [CountRowView]'s on-change to the count map. */
internal class CountTextSetter(
    private val countText: SnapshotStateMap<String, String>,
    private val item: InventoryItem,
) : (String) -> Unit {
    override fun invoke(it: String) {
        countText[item.id] = it
    }
}

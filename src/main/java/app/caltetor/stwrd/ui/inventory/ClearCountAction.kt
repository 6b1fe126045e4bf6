/*
 * Removes one id's typed count and containers text from both shared maps, clearing what the row
 * for that id shows.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** "Remove" action on an [UnresolvedCountRow]. */
internal class ClearCountAction(
    private val countText: SnapshotStateMap<String, String>,
    private val id: String,
    private val containersText: SnapshotStateMap<String, String>,
) : () -> Unit {
    override fun invoke() {
        // Removing an id with no entry leaves the map unchanged, so a repeated remove does
        // nothing.
        countText.remove(id)
        containersText.remove(id)
    }
}

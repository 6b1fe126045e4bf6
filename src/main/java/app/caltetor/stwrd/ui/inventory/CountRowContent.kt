/*
 * Draws one counted inventory row of a lazy list by index. It marks the row pending when the
 * item's id is in pendingIds and shows the count and containers text from the shared maps, or an
 * empty string when none is set. Edits go back into those maps through per-item setter objects.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.caltetor.proto.v1.stwrd.InventoryItem

/** `itemContent` lambda for counted [InventoryItem] entries. */
internal class CountRowContent(
    private val items: List<InventoryItem>,
    private val pendingIds: Set<String>,
    private val strings: InventoryStrings,
    private val countText: SnapshotStateMap<String, String>,
    private val containersText: SnapshotStateMap<String, String>,
) {
    /**
     * The index must be below items.size, or items[index] throws.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // Forwards to [CountRowView].
        CountRowView(
            item = items[index],
            isPending = items[index].id in pendingIds,
            pendingChip = strings.pendingChip,
            count = countText[items[index].id].orEmpty(),
            onCountChange = remember(items[index]) {
                // Keyed on the item, this keeps one setter across recompositions, so CountRowView
                // gets a stable callback until an unequal item reaches this index.
                CountTextSetter(countText, items[index])
            },
            containers = containersText[items[index].id].orEmpty(),
            onContainersChange = remember(items[index]) {
                // Keyed the same way as the count setter, so both callbacks are replaced together
                // when the item changes.
                ContainersTextSetter(containersText, items[index])
            },
        )
    }
}

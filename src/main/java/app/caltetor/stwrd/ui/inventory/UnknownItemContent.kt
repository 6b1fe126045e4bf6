/*
 * Draws one row of the unknown-code list. Each scanned code is used directly as the key into the
 * containers and count maps, and the remove action drops that code from both maps.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** `itemContent` lambda for scanned codes that matched no item. */
internal class UnknownItemContent(
    private val items: List<String>,
    private val strings: InventoryStrings,
    private val containersText: SnapshotStateMap<String, String>,
    private val countText: SnapshotStateMap<String, String>,
) {
    /**
     * For example, the code 0123456789 is labelled with 456789, and a code shorter than six
     * characters is passed whole.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // Unknown codes are labelled by their last six characters.
        val unknownText = strings.unknownItem(items[index].takeLast(6))
        UnresolvedCountRow(
            unknownText = unknownText,
            containers = containersText[items[index]].orEmpty(),
            count = countText[items[index]].orEmpty(),
            removeLabel = strings.remove,
            onRemove = remember(items[index]) {
                // Remembered per code, so the remove callback stays the same across recompositions
                // while this index shows the same code.
                ClearCountAction(countText, items[index], containersText)
            },
        )
    }
}

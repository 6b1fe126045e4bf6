/*
 * Adds one lazy-list entry per inventory item as an ItemCard; a card's callback writes that item's
 * id into the caller-owned openItemId state.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import app.caltetor.proto.v1.stwrd.InventoryItem

// One card per inventory item; tapping a card opens that item.
internal fun LazyListScope.inventoryItems(
    itemList: List<InventoryItem>,
    usedBy: Map<String, List<String>>,
    pendingIds: Set<String>,
    strings: InventoryStrings,
    openItemId: MutableState<String?>,
) {
    // A missing usedBy entry becomes an empty list; pending is set membership on the id.
    items(itemList) { item ->
        ItemCard(
            item,
            usedBy[item.id].orEmpty(),
            item.id in pendingIds,
            strings.pendingChip,
            { openItemId.value = item.id },
        )
    }
}

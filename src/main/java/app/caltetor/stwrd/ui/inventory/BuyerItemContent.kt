/*
 * Renders one row of the lazy buyer list. The member at the given index becomes a picker row, and
 * a click reports its user_id and name to onPick.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.caltetor.proto.v1.stwrd.InventoryMember
import app.caltetor.stwrd.ui.components.PickerRow

class BuyerItemContent(
    private val items: List<InventoryMember>,
    private val onPick: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val m = items[index]
        PickerRow(m.name, { onPick(m.user_id, m.name) })
    }
}

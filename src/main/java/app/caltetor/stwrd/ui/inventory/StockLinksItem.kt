/*
 * Draws one inventory item, found by its list index, as a picker row. The row is labeled from the
 * item's name and brand and shows its unit as the category. Tapping the row hands the item's id to
 * onLink.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.components.PickerRow

internal class StockLinksItem(
    private val items: List<InventoryItem>,
    private val onLink: (String) -> Unit,
    private val picking: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PickerRow(
            title = Format.itemLabel(item.name, item.brand),
            onClick = {
                onLink(item.id)
                picking.value = false
            },
            category = item.unit,
        )
    }
}

/*
 * Renders one inventory item of a lazy list as a picker row that attaches the item when tapped.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.stwrd.ui.components.PickerRow

@Composable
private fun AttachListItem(
    scope: LazyItemScope,
    i: Int,
    items: List<InventoryItem>,
    strings: ScanDialogStrings,
    onAttach: (InventoryItem) -> Unit,
) {
    val rowItem = items[i]
    PickerRow(
        title = rowItem.name,
        onClick = { onAttach(rowItem) },
        trailing = when {
            // Trailing text shows the code count when the item has codes, otherwise its unit, and
            // is left out when it has neither.
            rowItem.codes.isEmpty() && rowItem.unit.isBlank() -> null
            rowItem.codes.isEmpty() -> rowItem.unit
            rowItem.codes.size == 1 -> strings.codeCount(1)
            else -> strings.codeCount(rowItem.codes.size)
        },
    )
}

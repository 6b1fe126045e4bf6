/*
 * Draws one menu item, found by its list index, as a picker row for a lazy list. Tapping the row
 * puts a draft built from that item into the shared editing state.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.caltetor.proto.v1.stwrd.MenuItem
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.components.PickerRow

internal class SaleItemsMenuItem(
    private val items: List<MenuItem>,
    private val editing: MutableState<SaleItemDraft?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PickerRow(
            title = item.name,
            onClick = { editing.value = SaleItemDraft.from(item) },
            category = item.category.ifBlank { "Ohne Kategorie" },
            trailing = Format.money(item.price_cents),
        )
    }
}

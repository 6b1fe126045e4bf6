/*
 * Draws one catalog sale item, found by its list index, as a picker row for a lazy list. Tapping
 * the row builds a draft from that item and puts it into the shared editing state, where other
 * code can pick it up.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.caltetor.proto.v1.stwrd.CatalogSaleItem
import app.caltetor.stwrd.ui.Format
import app.caltetor.stwrd.ui.components.PickerRow

internal class SaleItemsCatalogItem(
    private val items: List<CatalogSaleItem>,
    private val editing: MutableState<SaleItemDraft?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PickerRow(
            title = item.name,
            onClick = { editing.value = SaleItemDraft.from(item) },
            category = item.category_name.ifBlank { "Ohne Kategorie" },
            trailing = if (item.guest_price_cents > 0) {
                "${Format.money(item.price_cents)} / ${Format.money(item.guest_price_cents)}"
            } else {
                Format.money(item.price_cents)
            },
        )
    }
}

/*
 * Builds editable sale-item drafts, either empty or from a catalog item or an event menu item, so
 * that both sources map onto one shape.
 */
package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.CatalogSaleItem
import app.caltetor.proto.v1.stwrd.MenuItem

internal class SaleItemDraft(
    val id: String,
    val name: String,
    val priceCents: Int,
    val categoryId: String,
    val guestPriceCents: Int = 0,
) {
    companion object {
        /**
         * Empty id, name and category, with both prices at zero.
         */
        fun blank(): SaleItemDraft = SaleItemDraft("", "", 0, "")
        fun from(item: CatalogSaleItem): SaleItemDraft =
            SaleItemDraft(
                id = item.id,
                name = item.name,
                priceCents = item.price_cents,
                categoryId = item.category_id,
                guestPriceCents = item.guest_price_cents,
            )
        /**
         * Here the draft id is the event sale item id, and categoryId takes the menu item's
         * category field.
         */
        fun from(item: MenuItem): SaleItemDraft =
            SaleItemDraft(
                id = item.event_sale_item_id,
                name = item.name,
                priceCents = item.price_cents,
                categoryId = item.category,
                guestPriceCents = item.guest_price_cents,
            )
    }
}

package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.InventoryItem

/**
 * Rebuilds the basket lines of a restored purchase request. Lines whose item is not in the
 * catalogue stay in the list, marked unresolved, and get their name from [unknownName] applied
 * to the last six characters of the item id.
 */
fun restoreBasket(
    restored: FinalizePurchaseRequest?,
    items: List<InventoryItem>,
    unknownName: (String) -> String,
): List<RestoredLine> =
    restored?.lines.orEmpty().map { input ->
        val item = items.find { it.id == input.inventory_item_id }
        // A null request yields an empty list. An unknown item keeps the request's quantity and
        // cost, with price and deposit zero.
        if (item == null) {
            RestoredLine(
                itemId = input.inventory_item_id,
                itemName = unknownName(input.inventory_item_id.takeLast(6)),
                unit = "",
                qtyMilli = input.qty_milli,
                unitCostCents = input.unit_cost_cents,
                currentPriceCents = 0,
                depositCents = 0,
                unresolved = true,
            )
        } else {
            // Quantity and unit cost come from the request, not the catalogue.
            RestoredLine(
                itemId = item.id,
                itemName = item.name,
                unit = item.unit,
                qtyMilli = input.qty_milli,
                unitCostCents = input.unit_cost_cents,
                currentPriceCents = item.price_cents,
                depositCents = item.deposit_cents,
                unresolved = false,
            )
        }
    }

/** The counted ids that match no item in the catalogue. */
fun unresolvedCountIds(
    countedIds: Collection<String>,
    items: List<InventoryItem>,
): List<String> {
    // A set gives constant-time lookups.
    val known = items.mapTo(HashSet()) { it.id }
    // Duplicates and input order are kept.
    return countedIds.filterNot { it in known }
}

/*
 * Rebuilds an optimistic view of the inventory by replaying pending commands and then pending
 * purchases over the last authoritative snapshot. It copies the snapshot's items, sale categories
 * and catalog items into maps keyed by id and edits them in the order of the queue. Stock receipts
 * from purchases are added only after every command has been replayed. The result holds the edited
 * snapshot and the set of item ids that exist only because of a queued create.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.CatalogSaleItem
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.proto.v1.stwrd.ItemCode
import app.caltetor.proto.v1.stwrd.SaleCategoryDto

/**
 * Overlays queued [Command]s and [FinalizePurchaseRequest]s on the last
 * **authoritative** [InventorySnapshot] so the UI stays optimistic.
 *
 * The overlay is purely ephemeral: it is recomputed from
 * `(authoritative snapshot, pending queue)` on demand.
 *
 * Pure logic, no Android dependency.
 */
object LocalInventoryReducer {
    /**
     * Returns the overlaid snapshot together with the ids of every **queued**
     * (not-yet-acked) `create_inventory_item` command (its own id, or its
     * `client_ref` when the id is empty).
     */
    fun reduce(
        snapshot: InventorySnapshot,
        pending: List<Command>,
        pendingPurchases: List<FinalizePurchaseRequest>,
    ): Working {
        // With nothing queued, the input snapshot is returned as it is, along with an empty id
        // set.
        if (pending.isEmpty() && pendingPurchases.isEmpty()) return Working(snapshot, emptySet())
        // Insertion-ordered maps keep the snapshot's order: a replaced id keeps its place, and a
        // new id goes to the end.
        val items = LinkedHashMap<String, InventoryItem>()
        snapshot.items.forEach { items[it.id] = it }
        val categories = LinkedHashMap<String, SaleCategoryDto>()
        snapshot.sale_categories.forEach { categories[it.id] = it }
        val catalogItems = LinkedHashMap<String, CatalogSaleItem>()
        snapshot.catalog_items.forEach { catalogItems[it.id] = it }
        val pendingItemIds = mutableSetOf<String>()

        // One command may set several of these fields; they are applied in the fixed order below.
        for (command in pending) {
            command.create_inventory_item?.let { create ->
                val itemId = create.id.ifEmpty { command.client_ref }
                // The id stays in this set even if a later command in the queue deactivates the
                // item.
                pendingItemIds += itemId
                // A pack size of zero or less becomes 1000.
                items[itemId] = InventoryItem(
                    id = itemId,
                    name = create.name,
                    unit = create.unit,
                    codes = if (create.code.isNotBlank())
                        listOf(ItemCode(code = create.code, symbology = create.symbology))
                    else emptyList(),
                    container_kind = create.container_kind,
                    pack_size_milli = if (create.pack_size_milli > 0) create.pack_size_milli else 1000,
                    deposit_cents = create.deposit_cents,
                    brand = create.brand,
                )
            }
            // Price, code and stocktake edits for an id that is not in the map are dropped.
            command.set_item_price?.let { items[it.inventory_item_id]?.let { item ->
                items[it.inventory_item_id] = item.copy(price_cents = it.price_cents)
            } }
            // Only deactivation has an effect here, by removing the item; reactivating does not
            // bring it back.
            command.set_item_active?.let { set ->
                if (!set.active) items.remove(set.inventory_item_id)
            }
            command.add_item_code?.let { add ->
                items[add.inventory_item_id]?.let { item ->
                    items[add.inventory_item_id] = item.copy(
                        codes = item.codes + ItemCode(code = add.code, symbology = add.symbology),
                    )
                }
            }
            // This removes every code with that value, whatever its symbology.
            command.remove_item_code?.let { remove ->
                items[remove.inventory_item_id]?.let { item ->
                    items[remove.inventory_item_id] = item.copy(codes = item.codes.filterNot { it.code == remove.code })
                }
            }
            // A stocktake sets the counted quantity outright rather than adding to it.
            command.finalize_stocktake?.lines?.forEach { line ->
                items[line.inventory_item_id]?.let { item ->
                    items[line.inventory_item_id] = item.copy(stock_qty_milli = line.counted_qty_milli)
                }
            }
            command.upsert_sale_category?.let { upsert ->
                val categoryId = upsert.id.ifEmpty { command.client_ref }
                // An existing category keeps its sort order; a new one gets the count before
                // insertion plus one, so with three categories it gets 4.
                val existing = categories[categoryId]
                categories[categoryId] = SaleCategoryDto(
                    id = categoryId,
                    name = upsert.name,
                    sort_order = existing?.sort_order ?: categories.size + 1,
                    youth_discountable = upsert.youth_discountable,
                )
            }
            command.delete_sale_category?.let { deletion -> categories.remove(deletion.id) }
            // Catalog items follow the same id fallback and sort-order rule as categories, and
            // keep their existing products.
            command.upsert_catalog_sale_item?.let { upsert ->
                val itemId = upsert.id.ifEmpty { command.client_ref }
                val existing = catalogItems[itemId]
                catalogItems[itemId] = CatalogSaleItem(
                    id = itemId,
                    name = upsert.name,
                    price_cents = upsert.price_cents,
                    category_id = upsert.category_id,
                    category_name = categories[upsert.category_id]?.name ?: existing?.category_name ?: "",
                    active = upsert.active,
                    sort_order = existing?.sort_order ?: catalogItems.size + 1,
                    products = existing?.products ?: emptyList(),
                    guest_price_cents = upsert.guest_price_cents,
                )
            }
            // Only deletions flagged as catalog touch this map.
            command.delete_sale_item?.let { deletion ->
                if (deletion.catalog) catalogItems.remove(deletion.id)
            }
        }
        // Optimistic stock receipts: each queued purchase adds its received
        // quantities to the matching items.
        for (purchase in pendingPurchases) {
            // Purchases run after all commands. An item at 2000 that a queued stocktake counts at
            // 5000 and a queued purchase adds 1000 to ends at 6000.
            for (line in purchase.lines) {
                items[line.inventory_item_id]?.let { item ->
                    items[line.inventory_item_id] = item.copy(
                        stock_qty_milli = item.stock_qty_milli + line.qty_milli,
                    )
                }
            }
        }
        // All other snapshot fields are carried over through the copy.
        return Working(
            snapshot = snapshot.copy(
                items = items.values.toList(),
                sale_categories = categories.values.toList(),
                catalog_items = catalogItems.values.toList(),
            ),
            pendingItemIds = pendingItemIds,
        )
    }
}

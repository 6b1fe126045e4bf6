/*
 * Finds and retargets inventory item ids inside commands and purchase requests. referencedItemIds
 * checks the command variants in a fixed order and answers for the first one that is set.
 * replaceItemId swaps one id for another in those same variants and returns the input unchanged
 * when nothing matches. Wherever a list of lines could end up with two lines on one item, those
 * lines are merged by summing their quantities.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.PurchaseLineInput
import app.caltetor.proto.v1.stwrd.StocktakeCountLine

/**
 * Rewrites item-id references inside a command, retargeting references to one
 * inventory id at another.
 */
internal object CommandRewrite {
    fun referencedItemIds(command: Command): Set<String> {
        // A create with an empty id contributes no id at all.
        command.create_inventory_item?.let { return setOfNotNull(it.id.takeIf { id -> id.isNotEmpty() }) }
        command.add_item_code?.let { return setOf(it.inventory_item_id) }
        command.set_item_price?.let { return setOf(it.inventory_item_id) }
        command.set_item_active?.let { return setOf(it.inventory_item_id) }
        // Duplicate item ids across stocktake lines collapse into one entry.
        command.finalize_stocktake?.let { stocktake -> return stocktake.lines.map { it.inventory_item_id }.toSet() }
        command.link_sale_item_product?.let { return setOf(it.inventory_item_id) }
        return emptySet()
    }

    /**
     * create_inventory_item is never rewritten here. A set variant whose id differs falls through
     * to the checks below rather than returning.
     */
    fun replaceItemId(command: Command, from: String, to: String): Command {
        command.add_item_code?.let {
            if (it.inventory_item_id == from) return command.copy(add_item_code = it.copy(inventory_item_id = to))
        }
        command.set_item_price?.let {
            if (it.inventory_item_id == from) return command.copy(set_item_price = it.copy(inventory_item_id = to))
        }
        command.set_item_active?.let {
            if (it.inventory_item_id == from) return command.copy(set_item_active = it.copy(inventory_item_id = to))
        }
        command.finalize_stocktake?.let { stocktake ->
            if (stocktake.lines.none { it.inventory_item_id == from }) return command
            // A stocktake keeps one line per item: when the rewrite collides with a line
            // already counting `to`, fold the counted qty into that line.
            val lines = LinkedHashMap<String, StocktakeCountLine>()
            for (line in stocktake.lines) {
                // Any two lines sharing a key are merged, including duplicates that were already
                // there before the rewrite. The merged line keeps the first line's other fields
                // and its position. For example, lines [A:2000, B:500] rewritten A→B give
                // [B:2500].
                val key = if (line.inventory_item_id == from) to else line.inventory_item_id
                val existing = lines[key]
                lines[key] = if (existing == null) {
                    line.copy(inventory_item_id = key)
                } else {
                    existing.copy(counted_qty_milli = existing.counted_qty_milli + line.counted_qty_milli)
                }
            }
            return command.copy(finalize_stocktake = stocktake.copy(lines = lines.values.toList()))
        }
        command.link_sale_item_product?.let {
            if (it.inventory_item_id == from) return command.copy(link_sale_item_product = it.copy(inventory_item_id = to))
        }
        return command
    }

    /** Same retarget for a whole purchase request — its lines point at inventory ids too. */
    fun replaceItemId(request: FinalizePurchaseRequest, from: String, to: String): FinalizePurchaseRequest {
        // Returns the same request without rebuilding it when no line matches.
        if (request.lines.none { it.inventory_item_id == from }) return request
        // Fold two lines onto one item into a single summed line.
        val lines = LinkedHashMap<String, PurchaseLineInput>()
        for (line in request.lines) {
            val key = if (line.inventory_item_id == from) to else line.inventory_item_id
            val existing = lines[key]
            lines[key] = if (existing == null) {
                line.copy(inventory_item_id = key)
            } else {
                // Lines [A:1000, C:3000, B:250] rewritten A→B give [B:1250, C:3000].
                existing.copy(qty_milli = existing.qty_milli + line.qty_milli)
            }
        }
        return request.copy(lines = lines.values.toList())
    }
}

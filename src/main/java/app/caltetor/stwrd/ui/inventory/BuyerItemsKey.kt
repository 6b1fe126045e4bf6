/*
 * Turns a per-member key function into an index-based one by applying it to items[index].
 */
package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.InventoryMember

class BuyerItemsKey(
    private val key: (InventoryMember) -> Any,
    private val items: List<InventoryMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

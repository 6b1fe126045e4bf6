/*
 * Turns a per-member content-type function into the index-based form a lazy list asks for.
 */
package app.caltetor.stwrd.ui.inventory

import app.caltetor.proto.v1.stwrd.InventoryMember

class BuyerItemsContentType(
    private val contentType: (InventoryMember) -> Any?,
    private val items: List<InventoryMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

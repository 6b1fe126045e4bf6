/*
 * Turns a list index into a list key by passing that inventory item to key.
 */
package app.caltetor.stwrd.ui.inventory

internal class StockLinksKey(
    private val key: (Any) -> Any,
    private val items: List<app.caltetor.proto.v1.stwrd.InventoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

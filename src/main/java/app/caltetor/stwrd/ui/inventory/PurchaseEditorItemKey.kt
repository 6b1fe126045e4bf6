/*
 * Adapts a per-line key function to the index-based form lazy lists expect.
 */
package app.caltetor.stwrd.ui.inventory

internal class PurchaseEditorItemKey(
    private val key: (BasketLine) -> Any,
    private val items: List<BasketLine>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/*
 * Adapts a per-line content type function to the index-based form lazy lists expect.
 */
package app.caltetor.stwrd.ui.inventory

internal class PurchaseEditorItemContentType(
    private val contentType: (BasketLine) -> Any?,
    private val items: List<BasketLine>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

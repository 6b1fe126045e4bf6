/*
 * Turns a list index into a content type by passing that catalog sale item to contentType.
 */
package app.caltetor.stwrd.ui.inventory

internal class SaleItemsCatalogContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<app.caltetor.proto.v1.stwrd.CatalogSaleItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.caltetor.stwrd.ui.inventory

internal object SaleItemsMenuNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

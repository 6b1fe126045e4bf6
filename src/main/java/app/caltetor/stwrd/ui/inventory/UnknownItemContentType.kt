package app.caltetor.stwrd.ui.inventory

/** Second-table `itemContentType`: maps an index to the content type of the item at that index. */
internal class UnknownItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same contract as CountRowContentType: the index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

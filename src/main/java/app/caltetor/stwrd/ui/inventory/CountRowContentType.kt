package app.caltetor.stwrd.ui.inventory

/** First-table `itemContentType`: maps an index to the content type of the item at that index. */
internal class CountRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Indexes items directly, so the index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

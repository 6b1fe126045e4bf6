package app.caltetor.stwrd.ui.inventory

/** First-table `itemKey`: maps an index to the key of the item at that index. */
internal class CountRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be below items.size, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

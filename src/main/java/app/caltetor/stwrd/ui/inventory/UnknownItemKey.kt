package app.caltetor.stwrd.ui.inventory

/** Second-table `itemKey`: maps an index to the key of the item at that index. */
internal class UnknownItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Same contract as CountRowKey: an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package app.caltetor.stwrd.ui.inventory

/** Lambda that yields null for any item. */
internal object UnknownItemNullContentType : (Any?) -> Any? {
    /**
     * Used as the second table's content type: every entry shares one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}

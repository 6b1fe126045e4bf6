package app.caltetor.stwrd.ui.inventory

/** Lambda that yields null for any item. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}

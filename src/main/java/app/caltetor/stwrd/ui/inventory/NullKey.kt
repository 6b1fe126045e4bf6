package app.caltetor.stwrd.ui.inventory

/** Lambda that yields null for any item. */
internal object NullKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to positional keys.
     */
    override fun invoke(p1: Any?): Any? = null
}

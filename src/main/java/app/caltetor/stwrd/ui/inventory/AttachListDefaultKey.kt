package app.caltetor.stwrd.ui.inventory

/** Default key mapping for the attach-item list: no key. */
private object AttachListDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives no item a key of its own.
     */
    override fun invoke(value: Any?): Any? = null
}

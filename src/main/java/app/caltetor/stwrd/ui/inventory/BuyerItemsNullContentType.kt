package app.caltetor.stwrd.ui.inventory

/**
 * Vorgabe-Inhaltstyp der Käuferliste: jeder Eintrag ohne eigenen Typ.
 */
object BuyerItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every entry puts all rows under one shared content type.
     */
    override fun invoke(member: Any?): Nothing? = null
}

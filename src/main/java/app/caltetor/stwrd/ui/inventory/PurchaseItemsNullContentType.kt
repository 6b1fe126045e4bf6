package app.caltetor.stwrd.ui.inventory

/**
 * Vorgabe-Inhaltstyp der Liste im Einkaufs-Editor: jeder Eintrag ohne eigenen Typ.
 */
object PurchaseItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every entry keeps all rows under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package app.caltetor.stwrd.ui

/** Kiosk navigation sections. A section with adminOnly=true is visible only to users with
 * the admin role; the navigation rows derive from navFor. */
enum class KioskSection(val label: String, val adminOnly: Boolean = false) {
    /**
     * The only section without adminOnly, so non-admins see just this one.
     */
    Bar("Veranstaltung"),
    SaleItems("Verkaufsartikel", adminOnly = true),
    Inventory("Bestand", adminOnly = true),
    Purchase("Einkauf", adminOnly = true),
    Stocktake("Inventur", adminOnly = true),
    Prices("Einkaufspreise", adminOnly = true),
    Categories("Kategorien", adminOnly = true),
    Sync("Synchronisation", adminOnly = true),
    /** Archived events; never listed by navFor. */
    PastEvents("Vergangene", adminOnly = true);

    companion object {
        /**
         * Entry order sets the order of navigation rows; PastEvents is left out for every role.
         */
        fun navFor(isAdmin: Boolean): List<KioskSection> =
            entries.filter { it != PastEvents && (isAdmin || !it.adminOnly) }
    }

    /** True for the administrative inventory views. */
    val isInventory: Boolean
        get() = this in setOf(Inventory, Purchase, Stocktake, Prices, SaleItems, Categories, Sync)
}

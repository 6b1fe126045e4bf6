package app.caltetor.stwrd.ui.inventory

/** The new-item form draft. */
class NewItemDraft(
    val code: String,
    val name: String,
    val unit: String,
    val containerKind: String,
    val packSizeMilli: Long,
    val lowStockThresholdMilli: Long,
    val unitCostCents: Int,
    val qtyMilli: Long,
    val depositCents: Int,
    /** Opt-in to create the item even though its name duplicates an existing one. */
    val allowDuplicateName: Boolean = false,
    /** The item's brand; empty when none is given. */
    val brand: String = "",
)

/**
 * Pairs of the stored containerKind value and its display label, in display order.
 */
val CONTAINER_KINDS =
    listOf(
        "" to "Lose",
        "keg" to "Fass",
        "crate" to "Kiste",
        "case" to "Karton",
        "tray" to "Tray",
        "bag_in_box" to "Bag-in-Box",
        "single" to "Einzeln",
        "other" to "Sonstige",
    )

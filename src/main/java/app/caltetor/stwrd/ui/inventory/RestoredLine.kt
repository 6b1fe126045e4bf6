package app.caltetor.stwrd.ui.inventory

/**
 * Plain value holder with no validation or normalizing of any field.
 */
class RestoredLine(
    val itemId: String,
    val name: String,
    val unit: String,
    val qtyMilli: Long,
    val unitCostCents: Int,
    val basePriceCents: Int,
    val depositPerUnitCents: Int,
    val unresolved: Boolean,
)

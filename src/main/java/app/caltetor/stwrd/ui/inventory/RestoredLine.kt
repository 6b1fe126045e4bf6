/*
 * Holds the values of one restored purchase line as read-only fields, with quantity in qtyMilli
 * and amounts in cents.
 */
package app.caltetor.stwrd.ui.inventory

class RestoredLine(
    val itemId: String,
    val itemName: String,
    val unit: String,
    val qtyMilli: Long,
    val unitCostCents: Int,
    val currentPriceCents: Int,
    val depositCents: Int,
    val unresolved: Boolean,
)

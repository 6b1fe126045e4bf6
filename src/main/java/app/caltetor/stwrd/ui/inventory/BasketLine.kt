package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.caltetor.stwrd.ui.bar.centsToInput

/** One line of an in-progress receipt: a quantity and a unit cost kept
 *  locally. [unresolved] flags a line whose item could not be resolved. */
internal class BasketLine(
    val itemId: String,
    val name: String,
    val unit: String,
    initialCostCents: Int,
    /** unit price in cents without deposit */
    val basePriceCents: Int = initialCostCents,
    val depositPerUnitCents: Int = 0,
    val unresolved: Boolean = false,
) {
    /** Quantity in thousandths of a unit. */
    var qtyMilli by mutableStateOf(0L)
    /** unit cost as entered text, seeded from [initialCostCents] */
    var costText by mutableStateOf(centsToInput(initialCostCents))
    /** whether the line shows its edit fields */
    var expanded by mutableStateOf(false)

    fun toggleExpanded() { expanded = !expanded }
}

/*
 * Adds one piece (1000 milli-units) to a basket line's quantity.
 */
package app.caltetor.stwrd.ui.inventory

internal class IncrementBasketQty(
    private val line: BasketLine,
) : () -> Unit {
    override fun invoke() {
        line.qtyMilli += 1000L
    }
}

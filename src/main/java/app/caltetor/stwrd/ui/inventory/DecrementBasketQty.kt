package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Menge um ein Stück zurück; bei einem Stück entfällt die Zeile. */
internal class DecrementBasketQty(
    private val line: BasketLine,
    private val basket: SnapshotStateList<BasketLine>,
) : () -> Unit {
    override fun invoke() {
        // At or below one piece the line is removed, e.g. 1000 or 500; 2500 becomes 1500.
        if (line.qtyMilli <= 1000L) {
            basket.remove(line)
        } else {
            line.qtyMilli -= 1000L
        }
    }
}

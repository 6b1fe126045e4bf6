/*
 * Drops a basket line from the list, whatever its quantity.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveBasketLine(
    private val basket: SnapshotStateList<BasketLine>,
    private val line: BasketLine,
) : () -> Unit {
    override fun invoke() {
        // remove compares by equals, and an absent line leaves the list unchanged.
        basket.remove(line)
    }
}

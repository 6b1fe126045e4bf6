/*
 * Renders one row of the purchase basket in a lazy list: for an index it reads the basket line,
 * checks whether it is highlighted or pending, and hands it to BasketLineView with remembered
 * callbacks. Remove, duplicate and decrement change the shared basket list, while toggle and
 * increment act on the line itself.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PurchaseEditorBasketItem(
    private val items: List<BasketLine>,
    private val pendingIds: Set<String>,
    private val strings: InventoryStrings,
    private val highlightId: MutableState<String?>,
    private val basket: SnapshotStateList<BasketLine>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val line = items[i]
        val highlighted = line.itemId == highlightId.value
        val pending = line.itemId in pendingIds
        // Keyed on the line, so each callback is rebuilt only when a different line object appears
        // at this index.
        val onRemove = remember(line) { RemoveBasketLine(basket, line) }
        val onToggle =
            remember(line) {
                {
                    line.toggleExpanded()
                }
            }
        val onDuplicate =
            remember(line) {
                {
                    // A second line of the same item (another cost), with its own state.
                    basket.add(BasketLine(line.itemId, line.name, line.unit, line.basePriceCents, line.basePriceCents, line.depositPerUnitCents, line.unresolved))
                    // Returns Unit so the lambda is () -> Unit rather than passing on the Boolean
                    // from add.
                    Unit
                }
            }
        BasketLineView(
            line,
            highlighted,
            pending,
            strings,
            onRemove,
            onToggle,
            onDuplicate,
            remember(line) { IncrementBasketQty(line) },
            remember(line) { DecrementBasketQty(line, basket) },
        )
    }
}

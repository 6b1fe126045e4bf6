/*
 * Renders one lazy-grid cell: the item at index i is treated as a Tab, its avatar bytes are looked
 * up by user_id, and a click stores the tab's id in the shared openTabId.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.caltetor.proto.v1.stwrd.Tab

class BarOverviewItemContent(
  private val items: List<Any?>,
  private val avatars: State<Map<String, ByteArray>>,
  private val openTabId: MutableState<String?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, i: Int) {
    // Every item must be a Tab, or this cast throws ClassCastException.
    val tab = items[i] as Tab
    val bytes = avatars.value[tab.user_id]
    // Keyed on tab, so the same action survives recomposition until the tab changes.
    val open = remember(tab) {
      TabOpenAction(tab, openTabId)
    }
    PersonCard(
      tab = tab,
      avatar = bytes,
      onClick = open,
    )
  }
}

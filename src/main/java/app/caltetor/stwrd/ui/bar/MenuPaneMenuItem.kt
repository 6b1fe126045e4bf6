package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.caltetor.proto.v1.stwrd.MenuItem

/**
 * One cell of the menu grid. The discount only shows for youth-discountable items with a
 * positive percentage. Items with products open the product picker; others are added directly.
 */
class MenuPaneMenuItem(
  private val filtered: List<MenuItem>,
  private val enabled: Boolean,
  private val discountOn: Boolean,
  private val savedPercent: Int,
  private val hasGuestPrice: Boolean,
  private val addEntry: (String, String) -> Unit,
  private val pickFor: MutableState<MenuItem?>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, i: Int) {
    val menuItem = filtered[i]
    // The discount needs all three conditions. With savedPercent 0, nothing shows even when
    // discountOn is true and the item is youth-discountable.
    MenuRow(
      menuItem,
      enabled,
      discountOn && menuItem.youth_discountable && savedPercent > 0,
      savedPercent,
      hasGuestPrice,
      remember(menuItem, addEntry) {
        {
          // Items with products go to the picker through pickFor. The others are added at
          // once with an empty second argument.
          if (menuItem.products.isNotEmpty()) pickFor.value = menuItem
          else addEntry(menuItem.event_sale_item_id, "")
        }
      },
    )
  }
}

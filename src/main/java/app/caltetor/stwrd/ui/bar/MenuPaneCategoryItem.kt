package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.caltetor.proto.v1.stwrd.MenuGroup

/**
 * One cell of the category grid. A blank category is shown as "Sonstiges"; clicking the
 * row selects the group's category.
 */
class MenuPaneCategoryItem(
  private val filtered: List<MenuGroup>,
  private val enabled: Boolean,
  private val chosenCategory: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, i: Int) {
    // i indexes filtered, so the grid must count this same filtered list.
    val group = filtered[i]
    // The "Sonstiges" fallback only changes the label. A click stores the raw category, which may
    // be blank. The click lambda is remembered per group.
    CategoryRow(
      group.category.ifBlank { "Sonstiges" },
      group.items.size,
      enabled,
      remember(group) { { chosenCategory.value = group.category } },
    )
  }
}

package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.caltetor.proto.v1.stwrd.MenuGroup

/**
 * Maps a grid index to the span that [span] gives for the group at that index.
 */
class MenuPaneCategorySpanAt(
  private val span: LazyGridItemSpanScope.(MenuGroup) -> GridItemSpan,
  private val items: List<MenuGroup>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * Runs [span] as an extension on the grid's scope, so it can read the line span values for the
   * group at index i.
   */
  override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
    scope.span(items[i])
}

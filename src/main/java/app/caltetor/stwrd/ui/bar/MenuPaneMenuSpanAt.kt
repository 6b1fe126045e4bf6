package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.caltetor.proto.v1.stwrd.MenuItem

/**
 * Maps a grid index to the span that [span] gives for the menu item at that index.
 */
class MenuPaneMenuSpanAt(
  private val span: LazyGridItemSpanScope.(MenuItem) -> GridItemSpan,
  private val items: List<MenuItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * Runs [span] as an extension on the grid's scope, so it can read the line span values for the
   * item at index i.
   */
  override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
    scope.span(items[i])
}

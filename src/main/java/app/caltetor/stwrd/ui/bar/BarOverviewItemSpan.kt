/*
 * Turns an item-based span function into the index-based form a lazy grid calls, passing the scope
 * through and looking up items[i].
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class BarOverviewItemSpan(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}

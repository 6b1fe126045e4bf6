package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.TabLine

/**
 * Maps a list index to the key that [key] gives for the item at that index.
 */
class LinesPaneKeyAt(
  private val key: (TabLine) -> Any,
  private val items: List<TabLine>,
) : (Int) -> Any {
  /**
   * i must index this same items list; an index past its end throws.
   */
  override fun invoke(i: Int): Any = key(items[i])
}

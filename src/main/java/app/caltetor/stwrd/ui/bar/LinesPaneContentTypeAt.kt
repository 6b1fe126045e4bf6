package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.TabLine

/**
 * Maps a list index to the content type that [contentType] gives for the item at that index.
 */
class LinesPaneContentTypeAt(
  private val contentType: (TabLine) -> Any?,
  private val items: List<TabLine>,
) : (Int) -> Any? {
  /**
   * i must index this same items list; an index past its end throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}

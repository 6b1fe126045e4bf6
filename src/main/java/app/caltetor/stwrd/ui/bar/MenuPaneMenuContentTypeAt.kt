package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuItem

/**
 * Maps a grid index to the content type that [contentType] gives for the menu item at that index.
 */
class MenuPaneMenuContentTypeAt(
  private val contentType: (MenuItem) -> Any?,
  private val items: List<MenuItem>,
) : (Int) -> Any? {
  /**
   * i must index this same items list; an index past its end throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}

package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuGroup

/**
 * Maps a grid index to the content type that [contentType] gives for the group at that index.
 */
class MenuPaneCategoryContentTypeAt(
  private val contentType: (MenuGroup) -> Any?,
  private val items: List<MenuGroup>,
) : (Int) -> Any? {
  /**
   * i must index this same items list; an index past its end throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}

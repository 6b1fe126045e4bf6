package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuProduct

/**
 * Maps a list index to the content type that [contentType] gives for the product at that index.
 */
class ProductPickerContentTypeAt(
  private val contentType: (MenuProduct) -> Any?,
  private val items: List<MenuProduct>,
) : (Int) -> Any? {
  /**
   * i must index this same items list; an index past its end throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}

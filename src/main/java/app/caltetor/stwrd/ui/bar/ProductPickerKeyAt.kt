package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuProduct

/**
 * Maps a list index to the key that [key] gives for the product at that index.
 */
class ProductPickerKeyAt(
  private val key: (MenuProduct) -> Any,
  private val items: List<MenuProduct>,
) : (Int) -> Any {
  /**
   * Compose lazy lists reject duplicate keys, so [key] must give each product a different key.
   */
  override fun invoke(i: Int): Any = key(items[i])
}

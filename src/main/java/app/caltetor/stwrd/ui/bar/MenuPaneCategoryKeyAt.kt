package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuGroup

/**
 * Maps a grid index to the key that [key] gives for the group at that index.
 */
class MenuPaneCategoryKeyAt(
  private val key: (MenuGroup) -> Any,
  private val items: List<MenuGroup>,
) : (Int) -> Any {
  /**
   * Compose lazy grids reject duplicate keys, so [key] must give each group a different key.
   */
  override fun invoke(i: Int): Any = key(items[i])
}

package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuItem

/**
 * Maps a grid index to the key that [key] gives for the menu item at that index.
 */
class MenuPaneMenuKeyAt(
  private val key: (MenuItem) -> Any,
  private val items: List<MenuItem>,
) : (Int) -> Any {
  /**
   * Compose lazy grids reject duplicate keys, so [key] must give each menu item a different key.
   */
  override fun invoke(i: Int): Any = key(items[i])
}

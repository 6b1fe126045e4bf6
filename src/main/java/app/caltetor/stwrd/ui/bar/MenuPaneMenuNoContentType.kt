package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuItem

/**
 * Default content type of the menu grid: null for every item.
 */
object MenuPaneMenuNoContentType : (MenuItem) -> Any? {
  /**
   * Every menu item gets the same null content type, so cells are never told apart by type.
   */
  override fun invoke(item: MenuItem): Any? = null
}

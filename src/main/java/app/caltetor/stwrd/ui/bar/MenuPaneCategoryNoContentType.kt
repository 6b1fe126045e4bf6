package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuGroup

/**
 * Default content type of the category grid: null for every group.
 */
object MenuPaneCategoryNoContentType : (MenuGroup) -> Any? {
  /**
   * Every group gets the same null content type, so cells are never told apart by type.
   */
  override fun invoke(group: MenuGroup): Any? = null
}

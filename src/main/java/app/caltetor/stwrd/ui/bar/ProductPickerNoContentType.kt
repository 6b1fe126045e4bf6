package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuProduct

/**
 * Default content type of the product list: null for every product.
 */
object ProductPickerNoContentType : (MenuProduct) -> Any? {
  /**
   * Every product gets the same null content type, so rows are never told apart by type.
   */
  override fun invoke(product: MenuProduct): Any? = null
}

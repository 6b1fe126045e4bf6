package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.MenuProduct

/**
 * Click handler of a product in the product picker: passes the product's inventory item id
 * to [onPick].
 */
internal class ProductPickerPick(
  private val onPick: (String) -> Unit,
  private val product: MenuProduct,
) : () -> Unit {
  /**
   * Sends the inventory_item_id of the product this handler was built for.
   */
  override fun invoke() = onPick(product.inventory_item_id)
}

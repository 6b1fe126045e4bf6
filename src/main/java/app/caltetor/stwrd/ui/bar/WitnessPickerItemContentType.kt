/*
 * Adapts an item-based contentType lambda to index-based lookup through items[i].
 */
package app.caltetor.stwrd.ui.bar

class WitnessPickerItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int) = contentType(items[i])
}

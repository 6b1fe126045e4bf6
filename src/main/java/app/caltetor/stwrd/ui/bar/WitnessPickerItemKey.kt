/*
 * Maps a list index to its key by applying key to items[i].
 */
package app.caltetor.stwrd.ui.bar

class WitnessPickerItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(i: Int) = key(items[i])
}

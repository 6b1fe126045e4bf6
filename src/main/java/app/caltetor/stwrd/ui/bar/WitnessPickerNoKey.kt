package app.caltetor.stwrd.ui.bar

/**
 * Key function that returns null for every item, whatever it is.
 */
object WitnessPickerNoKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?) = null
}

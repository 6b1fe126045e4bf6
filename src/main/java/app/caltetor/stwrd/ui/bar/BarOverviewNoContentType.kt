package app.caltetor.stwrd.ui.bar

/**
 * Content type function that returns null for every item, whatever it is.
 */
object BarOverviewNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}

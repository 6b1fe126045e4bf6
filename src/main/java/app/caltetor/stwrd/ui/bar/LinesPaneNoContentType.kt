package app.caltetor.stwrd.ui.bar

/**
 * Default content type of the lines list: null for every item.
 */
object LinesPaneNoContentType : (Any) -> Any? {
  /**
   * Every item gets the same null content type, so rows are never told apart by type.
   */
  override fun invoke(line: Any): Any? = null
}

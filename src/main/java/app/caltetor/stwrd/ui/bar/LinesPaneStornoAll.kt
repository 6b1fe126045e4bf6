package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.TabLine

/**
 * Click handler of a line's void-all button: passes the whole line to [onStornoAll].
 */
internal class LinesPaneStornoAll(
  private val onStornoAll: (TabLine) -> Unit,
  private val line: TabLine,
) : () -> Unit {
  /**
   * Hands over the whole TabLine as it was when this handler was built.
   */
  override fun invoke() = onStornoAll(line)
}

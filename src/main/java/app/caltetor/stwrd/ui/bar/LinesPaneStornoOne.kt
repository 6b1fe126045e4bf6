package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.TabLine

/**
 * Click handler of a line's void-one button: passes the line's id to [onStornoOne].
 */
internal class LinesPaneStornoOne(
  private val onStornoOne: (String) -> Unit,
  private val line: TabLine,
) : () -> Unit {
  /**
   * Sends only the id of the line this handler was built with; the receiver finds the line again.
   */
  override fun invoke() = onStornoOne(line.id)
}

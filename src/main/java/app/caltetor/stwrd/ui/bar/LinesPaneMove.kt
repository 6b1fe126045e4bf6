package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.TabLine

/**
 * Click handler of a line's move button: passes the line's id to [onMove].
 */
internal class LinesPaneMove(
  private val onMove: (String) -> Unit,
  private val line: TabLine,
) : () -> Unit {
  /**
   * Sends the captured line's id, not its position in the list.
   */
  override fun invoke() = onMove(line.id)
}

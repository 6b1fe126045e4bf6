/*
 * Click action that hands the witness's user_id, not its name, to onSelect.
 */
package app.caltetor.stwrd.ui.bar

import app.caltetor.proto.v1.stwrd.BarOperator

internal class WitnessSelectAction(
  private val onSelect: (String) -> Unit,
  private val witness: BarOperator,
) : () -> Unit {
  override fun invoke() {
    onSelect(witness.user_id)
  }
}

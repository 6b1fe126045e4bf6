/*
 * Renders one lazy-list row for a BarOperator as a pill button, which passes its user_id to
 * onSelect. The pill is tinted brand only when that user_id equals selectedId.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.caltetor.proto.v1.stwrd.BarOperator
import app.caltetor.stwrd.ui.theme.StewardColors

class WitnessPickerItemContent(
  private val items: List<Any?>,
  private val onSelect: (String) -> Unit,
  private val selectedId: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, i: Int) {
    // Every item must be a BarOperator, or this cast throws.
    val witness = items[i] as BarOperator
    // Keyed on onSelect too, so a new callback replaces the old one.
    val onClick = remember(onSelect, witness) {
      WitnessSelectAction(onSelect, witness)
    }
    PillButton(
      text = witness.name,
      onClick = onClick,
      tint = if (witness.user_id == selectedId) StewardColors.brand else StewardColors.textSecondary,
    )
  }
}

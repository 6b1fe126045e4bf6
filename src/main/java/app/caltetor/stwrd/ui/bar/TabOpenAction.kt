/*
 * Click action that marks a tab as open by writing its id into openTabId.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.runtime.MutableState
import app.caltetor.proto.v1.stwrd.Tab

internal class TabOpenAction(
  private val tab: Tab,
  private val openTabId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    openTabId.value = tab.id
  }
}

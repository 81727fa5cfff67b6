/*
 * This callback passes each ToggleButtonValueChangeEvent unchanged, together with
 * ExpoUIModule.m(view), to scope.n, and invoke only forwards to onToggleValueAlt, so it differs
 * from the Alt change handler only in using m.
 */
package ui.definition.content

import expo.modules.kotlin.views.O_2
import expo.modules.kotlin.views.t_2
import expo.modules.ui.ToggleButtonValueChangeEvent

internal class ToggleButtonAltValueHandler(
  private val scope: O_2,
  private val view: t_2,
) : (ToggleButtonValueChangeEvent) -> Unit {
  fun onToggleValueAlt(event: ToggleButtonValueChangeEvent) {
    scope.n(ExpoUIModule.m(view), event)
  }

  override fun invoke(event: ToggleButtonValueChangeEvent) {
    onToggleValueAlt(event)
  }
}

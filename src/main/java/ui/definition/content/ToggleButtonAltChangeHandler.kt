/*
 * This callback passes each ToggleButtonValueChangeEvent unchanged, together with
 * ExpoUIModule.l(view), to scope.n, and invoke only forwards to onToggleChangedAlt.
 * ToggleButtonContentAlt uses it.
 */
package ui.definition.content

import expo.modules.kotlin.views.O_2
import expo.modules.kotlin.views.t_2
import expo.modules.ui.ToggleButtonValueChangeEvent

internal class ToggleButtonAltChangeHandler(
  private val scope: O_2,
  private val view: t_2,
) : (ToggleButtonValueChangeEvent) -> Unit {
  fun onToggleChangedAlt(event: ToggleButtonValueChangeEvent) {
    scope.n(ExpoUIModule.l(view), event)
  }

  override fun invoke(event: ToggleButtonValueChangeEvent) {
    onToggleChangedAlt(event)
  }
}

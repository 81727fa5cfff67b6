package ui.definition.content

import expo.modules.kotlin.views.O_2
import expo.modules.kotlin.views.t_2
import expo.modules.ui.ToggleButtonValueChangeEvent

internal class ToggleButtonAltValueHandler(
  private val scope: O_2,
  private val view: t_2,
) : (ToggleButtonValueChangeEvent) -> Unit {
  fun onToggleValueAlt(it: ToggleButtonValueChangeEvent) {
    // Forwards the toggle event unchanged through the scope, using the target derived from the
    // view by m.
    scope.n(ExpoUIModule.m(view), it)
  }

  override fun invoke(p1: ToggleButtonValueChangeEvent) {
    onToggleValueAlt(p1)
  }
}

/*
 * Each ChipPressedEvent this press callback receives goes unchanged, with ExpoUIModule.i(view), to
 * scope.n, and invoke only forwards to onChipPressed.
 */
package ui.definition.content

import expo.modules.kotlin.views.O_2
import expo.modules.kotlin.views.t_2
import expo.modules.ui.ChipPressedEvent

internal class SuggestionChipPressHandler(
  private val scope: O_2,
  private val view: t_2,
) : (ChipPressedEvent) -> Unit {
  fun onChipPressed(event: ChipPressedEvent) {
    scope.n(ExpoUIModule.i(view), event)
  }

  override fun invoke(event: ChipPressedEvent) {
    onChipPressed(event)
  }
}

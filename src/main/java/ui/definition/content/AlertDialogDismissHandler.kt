/*
 * This no-argument callback passes ExpoUIModule.f(view) and Unit to scope.n, and invoke simply
 * forwards to dispatchDismiss.
 */
package ui.definition.content

import expo.modules.kotlin.views.O_2
import expo.modules.kotlin.views.t_2

internal class AlertDialogDismissHandler(
  private val scope: O_2,
  private val view: t_2
) : () -> Unit {
  fun dispatchDismiss() {
    scope.n(ExpoUIModule.f(view), Unit)
  }

  override fun invoke() {
    dispatchDismiss()
  }
}

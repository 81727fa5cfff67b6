/*
 * Draws a suggestion chip through SuggestionChipView, passing it a press callback bound to this
 * view and the current scope.
 */
package ui.definition.content

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import expo.modules.kotlin.views.O_2
import expo.modules.kotlin.views.t_2
import expo.modules.ui.SuggestionChipProps

internal class SuggestionChipContent(private val view: t_2) : @Composable (O_2, SuggestionChipProps) -> Unit {
  @Composable
  override fun invoke(scope: O_2, props: SuggestionChipProps) {
    // remember reuses the handler across recompositions until scope or view changes.
    val onPress = remember(scope, view) { SuggestionChipPressHandler(scope, view) }
    SuggestionChipView(scope, props, onPress)
  }
}

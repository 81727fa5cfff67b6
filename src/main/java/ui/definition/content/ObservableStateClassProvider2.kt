/*
 * When invoked, supplies the non-null KType of ObservableState from typeOf.
 */
package ui.definition.content

import expo.modules.ui.state.ObservableState

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObservableStateClassProvider2 : () -> KType {
  override fun invoke(): KType = typeOf<ObservableState>()
}

/*
 * Casts the first argument to ObservableState and returns state.d0(), which throws if the array is
 * empty or args[0] is null or another type.
 */
package ui.definition.content

import expo.modules.ui.state.ObservableState

class ObservableStateGetter : (Array<Any?>) -> Any? {
  fun getState(args: Array<Any?>): Any? {
    val state = args[0] as ObservableState
    return state.d0()
  }

  override fun invoke(args: Array<Any?>): Any? {
    return getState(args)
  }
}

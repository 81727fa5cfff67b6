package ui.definition.content

import expo.modules.ui.state.ObservableState

class ObservableStateGetter : (Array<Any?>) -> Any? {
  fun getState(os: Array<Any?>): Any? {
    // Only the first argument is read; it must be an ObservableState or the cast throws.
    val os = os[0] as ObservableState
    return os.d0()
  }

  override fun invoke(p1: Array<Any?>): Any? {
    return getState(p1)
  }
}

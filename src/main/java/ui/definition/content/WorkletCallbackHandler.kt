package ui.definition.content

import expo.modules.ui.state.WorkletCallback

class WorkletCallbackHandler : (Array<Any?>) -> Any? {
  fun handleWorkletCallback(args: Array<Any?>): Any? {
    // Only checks the argument type; the callback itself is not invoked.
    args[0] as WorkletCallback
    // Returns true whenever the cast succeeds; a wrong type throws instead of returning.
    return true
  }

  override fun invoke(args: Array<Any?>): Any? {
    return handleWorkletCallback(args)
  }
}

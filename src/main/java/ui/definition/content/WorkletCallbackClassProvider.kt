/*
 * When invoked, supplies the nullable KType of WorkletCallback produced by typeOf.
 */
package ui.definition.content

import expo.modules.ui.state.WorkletCallback

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WorkletCallbackClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<WorkletCallback?>()
}

/*
 * When invoked, supplies the non-null KType of Worklet produced by typeOf.
 */
package ui.definition.content

import expo.modules.kotlin.jni.worklets.Worklet

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WorkletClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<Worklet>()
}

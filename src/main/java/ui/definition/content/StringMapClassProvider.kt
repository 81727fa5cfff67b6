/*
 * Supplies the full KType of Map<String, Any?>, with its type arguments.
 */
package ui.definition.content

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringMapClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}

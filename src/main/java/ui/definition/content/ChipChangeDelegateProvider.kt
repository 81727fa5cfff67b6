/*
 * On every read, this property delegate adds the property's name to the collection from props.g()
 * and returns a new t_2 built from that name and handler.
 */
package ui.definition.content

import expo.modules.kotlin.views.j_2
import expo.modules.kotlin.views.t_2

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ChipChangeDelegateProvider(
  private val props: j_2,
  private val handler: (Any?) -> Any?
) : ReadOnlyProperty<Any?, t_2> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): t_2 {
    props.g().add(property.name)
    return t_2(property.name, handler)
  }
}

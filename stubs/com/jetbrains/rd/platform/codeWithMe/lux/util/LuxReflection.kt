// Stand-in for the platform's lux reflection helper: sets a declared field of an object or its superclasses.
package com.jetbrains.rd.platform.codeWithMe.lux.util

fun setField(target: Any, fieldName: String, value: Any) {
  val field = generateSequence<Class<*>>(target.javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == fieldName } }
  field.isAccessible = true
  field.set(target, value)
}

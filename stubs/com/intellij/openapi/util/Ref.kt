// Stand-in for the host platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util

class Ref<T>(private var value: T? = null) {
  val isNull: Boolean get() = value == null
  fun get(): T? = value
  fun set(value: T?) { this.value = value }
}

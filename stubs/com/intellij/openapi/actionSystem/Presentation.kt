// Stand-in for the host's action presentation: text, state and client properties.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key

/**
 * Unlike the platform's Presentation, changes here fire no property-change events.
 */
class Presentation(var text: String? = null) {
  var description: String? = null
  var isEnabled = true
  var isVisible = true
  private val clientProperties = HashMap<Key<*>, Any?>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?
  fun <T> putClientProperty(key: Key<T>, value: T?) { clientProperties[key] = value }

  fun clone(): Presentation = Presentation(text).also {
    it.description = description; it.isEnabled = isEnabled; it.isVisible = isVisible; it.clientProperties.putAll(clientProperties)
  }
}

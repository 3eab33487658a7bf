// Stand-in for the host platform's TextAttributesKey: the named key of a text style, one per name.
package com.intellij.openapi.editor.colors

import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String) {
  override fun toString() = externalName

  companion object {
    private val keys = ConcurrentHashMap<String, TextAttributesKey>()
    @JvmStatic fun createTextAttributesKey(externalName: String): TextAttributesKey = keys.computeIfAbsent(externalName, ::TextAttributesKey)
  }
}

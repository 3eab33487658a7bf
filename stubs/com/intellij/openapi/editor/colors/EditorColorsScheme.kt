// Stand-in for the host platform's EditorColorsScheme: the text style of each key, in the order set.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

class EditorColorsScheme {
  private val attributes = LinkedHashMap<TextAttributesKey, TextAttributes>()

  val attributeKeys: Set<TextAttributesKey> get() = attributes.keys
  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]
  fun setAttributes(key: TextAttributesKey, value: TextAttributes) { attributes[key] = value }
}

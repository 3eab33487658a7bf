// Stand-in for the host platform's CodeInsightColors: the keys of hyperlink styles.
package com.intellij.openapi.editor.colors

object CodeInsightColors {
  @JvmField val HYPERLINK_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("CTRL_CLICKABLE")
  @JvmField val FOLLOWED_HYPERLINK_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
}

// Stand-in for the host platform's EditorColorsManager: holds the global colour scheme.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class EditorColorsManager private constructor() {
  /**
   * Only two hyperlink styles here, unlike the platform's full scheme.
   */
  val globalScheme = EditorColorsScheme().apply {
    setAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES, TextAttributes(Color.BLUE))
    setAttributes(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES, TextAttributes(Color.MAGENTA))
  }

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}

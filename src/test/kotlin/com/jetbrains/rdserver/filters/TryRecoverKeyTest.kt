/*
 * Checks tryRecoverKey, which maps text attributes back to a key of the colour scheme holding
 * equal attributes. When two keys hold the same attributes, the first set wins, as FILTER_RED over
 * FILTER_RED_TOO; attributes held by no key, and null, give null.
 */
package com.jetbrains.rdserver.filters

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color

class TryRecoverKeyTest {
  @Test
  fun `a style is recovered as the first key of the scheme that has it`() {
    val scheme = EditorColorsScheme()
    val red = createTextAttributesKey("FILTER_RED")
    scheme.setAttributes(red, TextAttributes(Color.RED))
    scheme.setAttributes(createTextAttributesKey("FILTER_RED_TOO"), TextAttributes(Color.RED))
    val green = createTextAttributesKey("FILTER_GREEN")
    scheme.setAttributes(green, TextAttributes(Color.GREEN))
    assertSame(red, tryRecoverKey(scheme, TextAttributes(Color.RED)))
    assertSame(green, tryRecoverKey(scheme, TextAttributes(Color.GREEN)))
    assertNull(tryRecoverKey(scheme, TextAttributes(Color.BLUE)))
    assertNull(tryRecoverKey(scheme, null))
  }
}

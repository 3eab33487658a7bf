package com.jetbrains.rdserver.filters

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

/** The first key of [scheme] whose style is [attributes], so that a client can show the style by its key. */
internal fun tryRecoverKey(scheme: EditorColorsScheme, attributes: TextAttributes?): TextAttributesKey? =
  attributes?.let { a -> scheme.attributeKeys.firstOrNull { scheme.getAttributes(it) == a } }

/*
 * Gives every text style the same default highlighter properties: a fixed layer and no greedy
 * edges. It also maps a style key to a model by the key's external name.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

/** How highlighters of a text style are registered with clients. */
object BackendHighlighterRegistrationsHost {
  private const val DEFAULT_LAYER = 5000

  fun createDefaultProperties(key: TextAttributesKey): HighlighterPropertiesModel =
    HighlighterPropertiesModel(DEFAULT_LAYER, greedyToLeft = false, greedyToRight = false)
}

fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName)

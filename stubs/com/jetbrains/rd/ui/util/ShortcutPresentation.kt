// Stand-in for the shortcut presentation helper (com.jetbrains.rd.ui.util): key strokes as the client shows them.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

fun ShortcutSet.getStringPresentation(): List<String> = getShortcuts().map { stroke ->
  listOf(InputEvent.getModifiersExText(stroke.modifiers), KeyEvent.getKeyText(stroke.keyCode)).filter { it.isNotEmpty() }.joinToString("+")
}

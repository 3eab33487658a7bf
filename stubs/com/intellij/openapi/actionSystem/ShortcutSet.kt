// Stand-in for the host platform's shortcut sets: key strokes that invoke an action.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

interface ShortcutSet {
  /**
   * The platform's shortcut sets return Shortcut objects, not key strokes.
   */
  fun getShortcuts(): List<KeyStroke>
}

class CustomShortcutSet(vararg val keyStrokes: KeyStroke) : ShortcutSet {
  override fun getShortcuts() = keyStrokes.toList()
}

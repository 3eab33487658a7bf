// Stand-in for the host platform's IdeFocusManager: the keyboard focus of the backend's windows.
package com.intellij.openapi.wm

import java.awt.Component
import java.awt.KeyboardFocusManager

class IdeFocusManager private constructor() {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  fun requestDefaultFocus(forced: Boolean) {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow?.mostRecentFocusOwner?.requestFocusInWindow()
  }

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
  }
}

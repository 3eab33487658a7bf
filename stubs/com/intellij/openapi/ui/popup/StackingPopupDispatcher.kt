// Stand-in for the host platform's StackingPopupDispatcher: the host's popup stack (no native popups here).
package com.intellij.openapi.ui.popup

class StackingPopupDispatcher {
  fun onPopupHidden(popup: JBPopup) {}

  companion object {
    private val instance = StackingPopupDispatcher()
    @JvmStatic fun getInstance() = instance
  }
}

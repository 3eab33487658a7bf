// Stand-in for the host platform's JBPopupListener: told before a popup or balloon shows and when it closes.
package com.intellij.openapi.ui.popup

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

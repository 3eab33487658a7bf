// Stand-in for the host platform's IdeKeyboardFocusManagerPeer: delivers focus to a lightweight component.
package com.intellij.platform.impl.toolkit

import java.awt.Component
import java.awt.Window
import java.awt.event.FocusEvent

object IdeKeyboardFocusManagerPeer {
  @JvmStatic fun deliverFocus(current: Component?, lightweightChild: Component, window: Window, temporary: Boolean,
                              focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause): Boolean {
    current?.dispatchEvent(FocusEvent(current, FocusEvent.FOCUS_LOST, temporary, lightweightChild, cause))
    lightweightChild.dispatchEvent(FocusEvent(lightweightChild, FocusEvent.FOCUS_GAINED, temporary, current, cause))
    return true
  }
}

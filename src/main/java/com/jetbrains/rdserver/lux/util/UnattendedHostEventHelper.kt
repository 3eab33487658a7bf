/*
 * convert maps a client's mouse or key event, given in window coordinates, onto a new AWT event
 * aimed at a component of the window. convertAndDispatchLxEvent sends that event through
 * IdeEventQueue, or returns null for other event kinds.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import java.awt.AWTEvent
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/** Turns a client's input on a panel into the AWT event of the backend window, and dispatches it. */
object UnattendedHostEventHelper {
  /**
   * Mouse events go to the deepest component under the point (a drag to the component the last press went to),
   * key events to the window's focus owner. Returns the dispatched event.
   */
  fun convertAndDispatchLxEvent(session: ClientAppSession, event: LxEvent, window: Window, lastMousePressed: MouseEvent?): AWTEvent? {
    val awtEvent = convert(event, window, lastMousePressed) ?: return null
    IdeEventQueue.getInstance().dispatchEvent(awtEvent)
    return awtEvent
  }

  internal fun convert(event: LxEvent, window: Component, lastMousePressed: MouseEvent?): AWTEvent? = when (event) {
    is LxMouseEvent -> {
      // While a press is pending, its component keeps every mouse event, even outside it.
      // Otherwise the deepest component under the point gets the event, or the window when nothing
      // is there.
      val target = lastMousePressed?.component ?: SwingUtilities.getDeepestComponentAt(window, event.x, event.y) ?: window
      // A point (100, 40) in the window, over a child placed at (80, 30), becomes (20, 10) for
      // that child.
      val point = SwingUtilities.convertPoint(window, event.x, event.y, target)
      val id = when (event.type) {
        LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
        LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
        LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
        LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
        LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
      }
      MouseEvent(target, id, event.time, event.modifiers, point.x, point.y, event.clickCount, false, event.button)
    }
    is LxKeyEvent -> {
      val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
      // A focus owner in another window is not used; the key goes to this window instead.
      val target = focusOwner?.takeIf { SwingUtilities.isDescendingFrom(it, window) } ?: window
      val id = when (event.type) {
        LxKeyEventType.Pressed -> KeyEvent.KEY_PRESSED
        LxKeyEventType.Released -> KeyEvent.KEY_RELEASED
        LxKeyEventType.Typed -> KeyEvent.KEY_TYPED
      }
      // AWT requires VK_UNDEFINED as the key code of KEY_TYPED events, whose character is in
      // keyChar; pressed and released events keep the client's key code.
      KeyEvent(target, id, event.time, event.modifiers, if (id == KeyEvent.KEY_TYPED) KeyEvent.VK_UNDEFINED else event.keyCode, event.keyChar)
    }
    else -> null
  }
}

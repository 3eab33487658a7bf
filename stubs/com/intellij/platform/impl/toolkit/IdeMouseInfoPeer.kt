// Stand-in for the host platform's IdeMouseInfoPeer: the component under the mouse pointer.
package com.intellij.platform.impl.toolkit

import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Window
import javax.swing.SwingUtilities

object IdeMouseInfoPeer {
  @JvmStatic fun getComponentUnderCursor(): Component? {
    if (GraphicsEnvironment.isHeadless()) return null
    val location = MouseInfo.getPointerInfo()?.location ?: return null
    val window = Window.getWindows().firstOrNull { it.isShowing && it.bounds.contains(location) } ?: return null
    SwingUtilities.convertPointFromScreen(location, window)
    return SwingUtilities.getDeepestComponentAt(window, location.x, location.y)
  }
}

// Stand-in for the host platform's RelativePoint: a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  val originalComponent: Component get() = component
  val originalPoint: Point get() = point
  val screenPoint: Point get() = Point(point).also { SwingUtilities.convertPointToScreen(it, component) }
}

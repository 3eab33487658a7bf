// Stand-in for the host platform's IdeGraphicsEnvironment: the screens windows are shown on.
package com.intellij.platform.impl.toolkit

import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Rectangle

class IdeGraphicsEnvironment private constructor() {
  /** The local screen holding [rect]; none when headless. */
  fun findGraphicsConfigurationFor(rect: Rectangle): GraphicsConfiguration? =
    if (GraphicsEnvironment.isHeadless()) null
    else GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
      .firstOrNull { it.bounds.intersects(rect) }

  companion object {
    private val instance = IdeGraphicsEnvironment()
    @JvmStatic fun getInstance(): IdeGraphicsEnvironment = instance
  }
}

// Stand-in for the host platform's ImageUtil: images for a graphics configuration.
package com.intellij.util.ui

import java.awt.GraphicsConfiguration
import java.awt.image.BufferedImage

object ImageUtil {
  /**
   * The gc argument is ignored here; the platform's ImageUtil makes a scaled image for a HiDPI
   * configuration.
   */
  @JvmStatic fun createImage(gc: GraphicsConfiguration?, width: Int, height: Int, type: Int): BufferedImage =
    BufferedImage(width, height, type)
}

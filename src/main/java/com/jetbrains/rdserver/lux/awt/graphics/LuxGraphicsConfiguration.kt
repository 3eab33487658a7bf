/*
 * Presents a client screen to AWT as a raster-screen GraphicsConfiguration with its own
 * single-configuration device, reporting the given bounds and a default transform scaled by the
 * given factor.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel

/** A screen of the client: its bounds and scale. */
class LuxGraphicsConfiguration(private val bounds: Rectangle, val scale: Double) : GraphicsConfiguration() {
  private val device = object : GraphicsDevice() {
    override fun getType() = TYPE_RASTER_SCREEN
    override fun getIDstring() = "lux$bounds"
    override fun getConfigurations() = arrayOf<GraphicsConfiguration>(this@LuxGraphicsConfiguration)
    override fun getDefaultConfiguration() = this@LuxGraphicsConfiguration
  }

  override fun getDevice(): GraphicsDevice = device
  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()
  /**
   * Every transparency gets the default RGB model.
   */
  override fun getColorModel(transparency: Int): ColorModel = colorModel
  /**
   * A scale of 2.0 maps one user unit to two device pixels.
   */
  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)
  override fun getNormalizingTransform() = AffineTransform()
  /**
   * Returns a copy, so callers cannot change the stored bounds.
   */
  override fun getBounds() = Rectangle(bounds)
  override fun toString() = "LuxGraphicsConfiguration($bounds, scale=$scale)"
}

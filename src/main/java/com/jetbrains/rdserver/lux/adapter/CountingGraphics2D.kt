/*
 * Wraps a Graphics2D, forwards every call to it and runs the callback once before each call that
 * puts pixels on the surface, including clears and area copies. Calls that only read or change
 * state, such as colour, paint, transform, clip and hints, are forwarded without counting. The
 * wrapper keeps none of that state itself, so getters always report g's values. Copies made
 * through create share the same callback, so draws on them add to the same count.
 */
package com.jetbrains.rdserver.lux.adapter

import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Paint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator

/** Draws through [g], telling [onDraw] of every draw operation. */
internal class CountingGraphics2D(private val g: Graphics2D, private val onDraw: () -> Unit) : Graphics2D() {
  /**
   * The callback runs before the delegated call, so an operation counts even when g then throws.
   */
  private inline fun <T> op(action: () -> T): T { onDraw(); return action() }

  /**
   * The copy is wrapped again with the same callback, so nested graphics count into the same
   * total.
   */
  override fun create(): Graphics = CountingGraphics2D(g.create() as Graphics2D, onDraw)
  /**
   * Not counted; disposing a copy made by create releases only that copy's g.
   */
  override fun dispose() = g.dispose()

  /**
   * Shape calls count once each, however complex the shape is.
   */
  override fun draw(s: Shape) = op { g.draw(s) }
  override fun fill(s: Shape) = op { g.fill(s) }
  override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) = op { g.drawLine(x1, y1, x2, y2) }
  override fun fillRect(x: Int, y: Int, w: Int, h: Int) = op { g.fillRect(x, y, w, h) }
  /**
   * Clearing paints the background over the area, so it counts like a fill.
   */
  override fun clearRect(x: Int, y: Int, w: Int, h: Int) = op { g.clearRect(x, y, w, h) }
  /**
   * Moves existing pixels, yet still counts once.
   */
  override fun copyArea(x: Int, y: Int, w: Int, h: Int, dx: Int, dy: Int) = op { g.copyArea(x, y, w, h, dx, dy) }
  override fun drawRoundRect(x: Int, y: Int, w: Int, h: Int, aw: Int, ah: Int) = op { g.drawRoundRect(x, y, w, h, aw, ah) }
  override fun fillRoundRect(x: Int, y: Int, w: Int, h: Int, aw: Int, ah: Int) = op { g.fillRoundRect(x, y, w, h, aw, ah) }
  override fun drawOval(x: Int, y: Int, w: Int, h: Int) = op { g.drawOval(x, y, w, h) }
  override fun fillOval(x: Int, y: Int, w: Int, h: Int) = op { g.fillOval(x, y, w, h) }
  override fun drawArc(x: Int, y: Int, w: Int, h: Int, start: Int, arc: Int) = op { g.drawArc(x, y, w, h, start, arc) }
  override fun fillArc(x: Int, y: Int, w: Int, h: Int, start: Int, arc: Int) = op { g.fillArc(x, y, w, h, start, arc) }
  /**
   * Counts once per call whatever n is: a ten-point polygon adds 1.
   */
  override fun drawPolyline(xs: IntArray, ys: IntArray, n: Int) = op { g.drawPolyline(xs, ys, n) }
  override fun drawPolygon(xs: IntArray, ys: IntArray, n: Int) = op { g.drawPolygon(xs, ys, n) }
  override fun fillPolygon(xs: IntArray, ys: IntArray, n: Int) = op { g.fillPolygon(xs, ys, n) }
  /**
   * Strings count once per call, not once per glyph.
   */
  override fun drawString(s: String, x: Int, y: Int) = op { g.drawString(s, x, y) }
  override fun drawString(s: String, x: Float, y: Float) = op { g.drawString(s, x, y) }
  override fun drawString(it: AttributedCharacterIterator, x: Int, y: Int) = op { g.drawString(it, x, y) }
  override fun drawString(it: AttributedCharacterIterator, x: Float, y: Float) = op { g.drawString(it, x, y) }
  override fun drawGlyphVector(v: GlyphVector, x: Float, y: Float) = op { g.drawGlyphVector(v, x, y) }
  /**
   * Image calls count before g sees the image, so even a null image adds one; g's boolean result
   * is returned unchanged.
   */
  override fun drawImage(img: Image?, xform: AffineTransform?, obs: ImageObserver?) = op { g.drawImage(img, xform, obs) }
  override fun drawImage(img: BufferedImage?, o: BufferedImageOp?, x: Int, y: Int) = op { g.drawImage(img, o, x, y) }
  override fun drawImage(img: Image?, x: Int, y: Int, obs: ImageObserver?) = op { g.drawImage(img, x, y, obs) }
  override fun drawImage(img: Image?, x: Int, y: Int, w: Int, h: Int, obs: ImageObserver?) = op { g.drawImage(img, x, y, w, h, obs) }
  override fun drawImage(img: Image?, x: Int, y: Int, bg: Color?, obs: ImageObserver?) = op { g.drawImage(img, x, y, bg, obs) }
  override fun drawImage(img: Image?, x: Int, y: Int, w: Int, h: Int, bg: Color?, obs: ImageObserver?) =
    op { g.drawImage(img, x, y, w, h, bg, obs) }
  override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int,
                         obs: ImageObserver?) = op { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs) }
  override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int,
                         bg: Color?, obs: ImageObserver?) = op { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, obs) }
  override fun drawRenderedImage(img: RenderedImage?, xform: AffineTransform?) = op { g.drawRenderedImage(img, xform) }
  override fun drawRenderableImage(img: RenderableImage?, xform: AffineTransform?) = op { g.drawRenderableImage(img, xform) }

  /**
   * Hit testing only checks a shape against a rectangle and does not count.
   */
  override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean) = g.hit(rect, s, onStroke)
  override fun getDeviceConfiguration() = g.deviceConfiguration
  override fun setComposite(comp: Composite?) { g.composite = comp }
  override fun getComposite(): Composite = g.composite
  override fun setPaint(paint: Paint?) { g.paint = paint }
  override fun getPaint(): Paint = g.paint
  override fun setStroke(s: Stroke) { g.stroke = s }
  override fun getStroke(): Stroke = g.stroke
  /**
   * Hints change how later draws render and are not counted.
   */
  override fun setRenderingHint(key: RenderingHints.Key, value: Any?) = g.setRenderingHint(key, value)
  override fun getRenderingHint(key: RenderingHints.Key): Any? = g.getRenderingHint(key)
  override fun setRenderingHints(hints: Map<*, *>) = g.setRenderingHints(hints)
  override fun addRenderingHints(hints: Map<*, *>) = g.addRenderingHints(hints)
  override fun getRenderingHints(): RenderingHints = g.renderingHints
  /**
   * Transform calls change g's coordinate system and never count.
   */
  override fun translate(x: Int, y: Int) = g.translate(x, y)
  override fun translate(tx: Double, ty: Double) = g.translate(tx, ty)
  override fun rotate(theta: Double) = g.rotate(theta)
  override fun rotate(theta: Double, x: Double, y: Double) = g.rotate(theta, x, y)
  override fun scale(sx: Double, sy: Double) = g.scale(sx, sy)
  override fun shear(shx: Double, shy: Double) = g.shear(shx, shy)
  override fun transform(tx: AffineTransform) = g.transform(tx)
  override fun setTransform(tx: AffineTransform) { g.transform = tx }
  override fun getTransform(): AffineTransform = g.transform
  override fun setBackground(color: Color?) { g.background = color }
  override fun getBackground(): Color = g.background
  /**
   * Clip calls narrow or replace g's clip and never count.
   */
  override fun clip(s: Shape?) = g.clip(s)
  override fun getFontRenderContext() = g.fontRenderContext
  override fun getColor(): Color = g.color
  override fun setColor(c: Color?) { g.color = c }
  /**
   * Switching between paint and XOR mode is state, not a draw.
   */
  override fun setPaintMode() = g.setPaintMode()
  override fun setXORMode(c: Color) = g.setXORMode(c)
  override fun getFont(): Font = g.font
  override fun setFont(font: Font?) { g.font = font }
  /**
   * Measuring text draws nothing, so it is not counted.
   */
  override fun getFontMetrics(f: Font) = g.getFontMetrics(f)
  /**
   * Null when g has no clip set.
   */
  override fun getClipBounds(): Rectangle? = g.clipBounds
  override fun clipRect(x: Int, y: Int, w: Int, h: Int) = g.clipRect(x, y, w, h)
  override fun setClip(x: Int, y: Int, w: Int, h: Int) = g.setClip(x, y, w, h)
  override fun getClip(): Shape? = g.clip
  override fun setClip(clip: Shape?) { g.clip = clip }
}

/*
 * Keeps the colour, background, font and scale set on it and applies them to each Graphics2D it
 * creates over the back buffer. Every draw on those graphics raises one shared counter, which
 * flush resets before calling onFlush and clear resets on its own.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.max

/**
 * Paints a bound window for its client. The remote renderer is not part of this project: the adapter draws into
 * a back buffer of the window's size and counts the draw operations until the next flush.
 */
class LuxGraphicsAdapter(val connection: LuxHostConnection, private val window: Component, private val onFlush: () -> Unit) {
  private val drawOperations = AtomicInteger()
  private var color: Color = Color.BLACK
  private var background: Color = Color.WHITE
  private var font: Font? = null
  private var scale = 1.0
  private val measuring = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()

  var backBuffer: BufferedImage? = null
    private set

  fun createGraphics(): Graphics2D {
    // Buffer size is the window size times scale, rounded up and at least 1: a 101-pixel-wide
    // window at scale 1.5 needs 151.5, so 152, and a zero-width window still gets 1.
    val width = max(1, ceil(window.width * scale).toInt())
    val height = max(1, ceil(window.height * scale).toInt())
    // A buffer of the right size is reused and keeps its earlier pixels; any size change allocates
    // a new one.
    val buffer = backBuffer?.takeIf { it.width == width && it.height == height }
                 ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { backBuffer = it }
    val g = buffer.createGraphics()
    // Callers draw in window coordinates; scale, colour, background and font are read here, so
    // their setters affect only graphics created later.
    g.scale(scale, scale)
    g.color = color
    g.background = background
    font?.let { g.font = it }
    return CountingGraphics2D(g) { drawOperations.incrementAndGet() }
  }

  fun getFontMetrics(font: Font): FontMetrics? = measuring.getFontMetrics(font)

  fun setColor(c: Color) { color = c }
  fun setBackground(c: Color) { background = c }
  fun setFont(f: Font) { font = f }

  fun setGraphicsConfiguration(gc: LuxGraphicsConfiguration) {
    scale = gc.scale
  }

  /** Hands the collected operations on: they no longer count as pending. */
  fun flush() {
    drawOperations.set(0)
    onFlush()
  }

  fun drawOperationsCollected(): Int = drawOperations.get()

  fun clear() = drawOperations.set(0)

  fun dispose() {
    clear()
    backBuffer = null
  }
}

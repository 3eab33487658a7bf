package com.jetbrains.rdserver.lux.util

import com.jetbrains.rd.ide.model.LxGraphicsConfiguration
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import java.awt.GraphicsConfiguration
import java.awt.Rectangle

/** The client's screen as a graphics configuration of the backend. */
fun LxGraphicsConfiguration.fromModel(): GraphicsConfiguration? =
  LuxGraphicsConfiguration(Rectangle(bounds.x, bounds.y, bounds.width, bounds.height), scale)

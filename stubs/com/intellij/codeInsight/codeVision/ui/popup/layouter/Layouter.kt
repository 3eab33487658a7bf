// Stand-in for the host platform's popup layout helpers.
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Point
import java.awt.Rectangle

fun getCenter(rectangle: Rectangle): Point = Point(rectangle.centerX.toInt(), rectangle.centerY.toInt())

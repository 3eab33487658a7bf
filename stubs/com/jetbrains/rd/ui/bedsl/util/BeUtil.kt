// Stand-in for the control models' helpers: conversions between host and client units.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.rd.ide.model.BePopupPosition
import kotlin.math.roundToInt

object BeUtil {
  /** The host's UI scale; the client scales sizes itself. */
  var scale: Float = 1f

  fun descale(value: Int): Int = (value / scale).roundToInt()

  fun toBePosition(position: Balloon.Position?): BePopupPosition? = position?.let { BePopupPosition.valueOf(it.name) }
}

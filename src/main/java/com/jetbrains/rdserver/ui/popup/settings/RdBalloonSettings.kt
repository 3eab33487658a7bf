/*
 * Holds a client balloon's options around its content; only the title, null until set, reaches the
 * protocol model through toBeModel.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.rd.ide.model.BeBalloonSettings
import javax.swing.JComponent

/** The options of a balloon shown to a client around [content]. */
class RdBalloonSettings(val content: JComponent) {
  private var title: String? = null

  fun setTitle(title: String?) { this.title = title }

  fun toBeModel() = BeBalloonSettings(title)
}

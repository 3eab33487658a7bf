// Stand-in for the host platform's TitlePanel: a popup caption with a title and its icons.
package com.intellij.ui

import javax.swing.Icon
import javax.swing.JLabel

class TitlePanel(regular: Icon?, inactive: Icon?) : CaptionPanel() {
  val label = JLabel(regular).apply { disabledIcon = inactive }.also { add(it) }

  fun setText(text: String) { label.text = text }
}

// Stand-in for the generated control model base (com.jetbrains.ide.model.uiautomation.BeControl): common properties.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

open class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(false)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Int>()
  val margin = OptProperty<BeMargin>()
  val border = OptProperty<BeBorder>()
  val preferredSize = OptProperty<BeControlSizeCustom>()
  val minSize = OptProperty<BeControlSizeCustom>()
  val maxSize = OptProperty<BeControlSizeCustom>()

  /** The controls directly inside this one. */
  open fun childControls(): List<BeControl> = emptyList()
}

// Stand-in for the generated control models of converted Swing components (com.jetbrains.ide.model.uiautomation).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.util.reactive.Property

enum class ControlVisibility { Visible, Hidden, Collapsed }

enum class ValidationStates { validationPassed, validationWarning, validationError }

enum class ValidationStyle { Border, InnerBorder }

enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }

data class ValidationResult(val state: ValidationStates, val message: String? = null)

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

open class BeBorder

class BeEmptyBorder : BeBorder()

data class BeTitledBorder(val title: String, val indent: Int, val margin: BeMargin) : BeBorder()

abstract class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle = Property(ValidationStyle.Border)
}

class BeComboBox : BeControlWithValidationOnProperty() {
  val items = ArrayList<BeControl>()
  val selectedItem = Property<BeControl?>(null)
  override fun childControls() = items
}

class BeEditorComboBox(val content: BeControl) : BeControlWithValidationOnProperty() {
  val values = ArrayList<BeControl>()
  val selectedIndex = Property(-1)
  override fun childControls() = listOf(content) + values
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
}

abstract class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val selectable: Boolean) : BeAbstractText() {
  val text = Property("")
}

class BeRichText : BeAbstractText() {
  val text = Property(RdRichText(emptyList()))
}

class BeGrid(val vertical: Boolean, val items: List<BeControl>) : BeControl() {
  override fun childControls() = items
}

class BeTreeGridLine(val content: BeControl?) : BeControl() {
  val isSelected = Property(false)
  val children = ArrayList<BeTreeGridLine>()
  override fun childControls() = listOfNotNull(content) + children
}

class BeTreeGridConfiguration {
  val autoScroll = Property(BeScrollSettings.NONE)
}

class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine(null)
  val configuration = BeTreeGridConfiguration()
  override fun childControls() = listOf(fakeRoot)
}

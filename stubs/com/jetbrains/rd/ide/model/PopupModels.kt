// Stand-in for the generated popup and balloon models (com.jetbrains.rd.ide.model): what the client shows and
// where, and the client's maps of shown popups and balloons.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeComponentAnchor { TOP_LEFT, BOTTOM_LEFT, CENTER }

enum class BePopupPosition { below, above, atLeft, atRight }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

data class BePopupRelativePoint(val elementId: UIElementId, val ownerAnchor: BeComponentAnchor, val popupAnchor: BeComponentAnchor)

/** Where the client puts a popup. */
abstract class BePopupPositionContext

data class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()
data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()
class BePopupPositionDataContextContext : BePopupPositionContext()
class BePopupPositionFocusContext : BePopupPositionContext()
data class BePopupPositionScreenPointContext(val x: Int, val y: Int, val position: BePopupPosition? = null) : BePopupPositionContext()
data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePopupPosition? = null) : BePopupPositionContext()
data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId,
                                              val position: BePopupPosition? = null) : BePopupPositionContext()
data class BePopupPositionEditorGutterContext(val line: Int, val textControlIdProperty: TextControlId,
                                              val position: BePopupPosition?) : BePopupPositionContext()

/** A popup the client shows; [result] is how it closed, set by either side. */
class BeAbstractPopup(val content: BeControl, val context: BePopupPositionContext?, val title: String?, val adText: String?,
                      val isModal: Boolean, val cancelOnClickOutside: Boolean, val movable: Boolean, val resizable: Boolean) : BeControl() {
  var isBound = false
    internal set
  val result = OptProperty<DialogResult>()
  val loaded = Signal<Unit>()
  val resize = Signal<BeControlSize>()

  override fun childControls() = listOf(content)
}

/** The items of a chooser popup; the client fires [selected] as the user moves and [chosen] on a pick. */
class BePopupListContent(val items: List<BeControl>, val selectedIndex: Int, val scrollToSelected: Boolean, val filterAlwaysVisible: Boolean,
                         val autoSelectIfEmpty: Boolean, val closeOnChoice: Boolean, val selectOnMove: Boolean,
                         val fontSize: Int?) : BeControl() {
  val selected = Signal<Int>()
  val chosen = Signal<List<Int>>()

  override fun childControls() = items
}

data class BeBalloonSettings(val title: String?)

class BeBalloon(val control: BeBehaviorControl, val settings: BeBalloonSettings) {
  val context = OptProperty<BePopupPositionContext>()
  val updateLayout = Signal<Unit>()
  val hideWithResult = Signal<Boolean>()
}

/** The client's popups and balloons by id. A popup is bound while it is in [activePopups]. */
class UiInteractionModel {
  val activePopups = ViewableMap<Int, BeAbstractPopup>()
  val beBalloons = ViewableMap<Int, BeBalloon>()

  init {
    activePopups.adviseAddRemove(Lifetime.Eternal) { kind, _, popup -> popup.isBound = kind == AddRemove.Add }
  }
}

val IProtocol.uiInteractionModel: UiInteractionModel get() = getOrCreateExtension(UiInteractionModel::class) { UiInteractionModel() }

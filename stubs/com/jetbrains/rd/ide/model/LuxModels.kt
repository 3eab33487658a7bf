// Stand-in for the generated lux protocol models: the client's panels mirroring backend windows, their input events and local controls.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class LxPoint(val x: Int, val y: Int)
data class LxSize(val width: Int, val height: Int)
data class LxRectangle(val x: Int, val y: Int, val width: Int, val height: Int)
data class LxCursor(val type: Int)
data class LxGraphicsConfiguration(val bounds: LxRectangle, val scale: Double)
data class LxLocalComponentId(val id: Int)

abstract class LxEvent(val modifiers: Int, val time: Long)
enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged }
class LxMouseEvent(val type: LxMouseEventType, val x: Int, val y: Int, val button: Int = 0, val clickCount: Int = 0,
                   modifiers: Int = 0, time: Long = 0) : LxEvent(modifiers, time)
enum class LxKeyEventType { Pressed, Released, Typed }
class LxKeyEvent(val type: LxKeyEventType, val keyCode: Int, val keyChar: Char, modifiers: Int = 0, time: Long = 0)
  : LxEvent(modifiers, time)

/** A control the client shows itself over the panel, at [bounds]. */
abstract class LxLocalComponent {
  val bounds = OptProperty<LxRectangle>()
}
class LxLocalBeControl(val control: BeControl) : LxLocalComponent()

/** The client's view of one backend window. */
class LxPanel(val location: String) {
  val position = OptProperty<LxPoint>()
  val size = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val visible = OptProperty<Boolean>()
  val cursor = OptProperty<LxCursor>()
  val graphicsConfiguration = OptProperty<LxGraphicsConfiguration>()
  val events = Signal<LxEvent>()
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
  val requestRepaint = RdCall<Unit, Unit>()
  val localComponents = ViewableMap<LxLocalComponentId, LxLocalComponent>()
}

class LuxModel {
  val panels = ViewableMap<Int, LxPanel>()
}

val IProtocol.luxModel: LuxModel get() = getOrCreateExtension(LuxModel::class) { LuxModel() }

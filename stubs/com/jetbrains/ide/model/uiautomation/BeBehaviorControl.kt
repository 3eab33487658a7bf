// Stand-in for the generated behaviour wrapper model: shortcuts and double clicks the client reports on a control.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Signal

class BeBehaviorControl(val control: BeControl) : BeControl() {
  val shortcuts = ArrayList<BeShortcutBehavior>()
  val doubleClick = Signal<Unit>()

  override fun childControls() = listOf(control)
}

/** A shortcut given as key presentations; the client fires [action] when it is pressed. */
class BeShortcutBehavior(val keys: List<String>, val consume: Boolean) {
  val action = Signal<Unit>()
}

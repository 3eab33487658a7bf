// Stand-in for the generated tool window models: each client's tool windows of a project, by id, with the
// state the client shows them in.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeToolWindowState { Hidden, Shown, Active }
enum class BeToolWindowAnchor { Top, Left, Bottom, Right }

class BeToolWindowTitle(text: String) {
  val text = BeToolWindowTitleText(text)
}

class BeToolWindowTitleText(private val text: String) {
  fun getValue(): String = text
}

class BeToolWindow(val position: BeToolWindowAnchor, val canCloseContents: Boolean, val sideTool: Boolean, val title: BeToolWindowTitle) {
  val state = OptProperty<BeToolWindowState>()
}

class BeToolWindowsModel {
  val toolWindows = ViewableMap<String, BeToolWindow>()
}

val Solution.toolWindowsModel: BeToolWindowsModel get() = getOrCreateExtension(BeToolWindowsModel::class) { BeToolWindowsModel() }

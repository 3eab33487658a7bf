// Stand-in for the host platform's WindowManager: the IDE's windows and focus.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager

class WindowManager {
  fun getFocusedComponent(project: Project?): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    private val instance = WindowManager()
    @JvmStatic fun getInstance() = instance
  }
}

// Stand-in for the host's own tool window manager; the host's local tool windows (none here) come from it.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager

abstract class ToolWindowManagerImpl(val project: Project) : ToolWindowManager() {
  override fun getToolWindow(id: String?): ToolWindow? = null

  abstract fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean)
}

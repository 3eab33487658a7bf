// Stand-in for the host platform's UndoManager: the project's undo service (plugin.xml names its implementation).
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project

abstract class UndoManager {
  abstract val isUndoInProgress: Boolean
  abstract val isRedoInProgress: Boolean
  abstract fun undoableActionPerformed(action: UndoableAction)

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)
  }
}

// Stand-in for the host platform's CommandProcessor: runs named commands and tells the project's undo manager.
package com.intellij.openapi.command

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.undo.RdAbstractUndoManager

class CommandProcessor private constructor() {
  var currentCommandName: String? = null
    private set
  var isUndoTransparentActionInProgress: Boolean = false
    private set

  /**
   * Nested calls start a second undo command and clear the name, while the platform runs them
   * inside the outer command.
   */
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    val undoManager = project?.let { UndoManager.getInstance(it) as? RdAbstractUndoManager }
    currentCommandName = name
    try {
      undoManager?.commandStarted(UndoConfirmationPolicy.DEFAULT)
      command.run()
      undoManager?.commandFinished(name, groupId, isUndoTransparentActionInProgress)
    }
    finally {
      currentCommandName = null
    }
  }

  fun runUndoTransparentAction(action: Runnable) {
    isUndoTransparentActionInProgress = true
    try { action.run() } finally { isUndoTransparentActionInProgress = false }
  }

  companion object {
    private val instance = CommandProcessor()
    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}

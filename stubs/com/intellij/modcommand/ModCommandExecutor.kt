// Stand-in for the host platform's ModCommandExecutor: the application service that carries out mod commands.
package com.intellij.modcommand

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor

interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)
  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult

  enum class Result : BatchExecutionResult { SUCCESS, NOTHING }

  /** A batch run that stopped with an error message. */
  class Error(val message: String) : BatchExecutionResult

  companion object {
    @JvmStatic fun getInstance(): ModCommandExecutor = ApplicationManager.getApplication().getService(ModCommandExecutor::class.java)
  }
}

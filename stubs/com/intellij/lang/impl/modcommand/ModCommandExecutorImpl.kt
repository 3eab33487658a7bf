// Stand-in for the host platform's ModCommandExecutorImpl: carries out mod commands and keeps what it showed.
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModNothing
import com.intellij.openapi.editor.Editor

open class ModCommandExecutorImpl : ModCommandExecutor {
  /** The messages shown to the user, in order. */
  val shownMessages = java.util.concurrent.CopyOnWriteArrayList<String>()

  /**
   * Only collects display messages, recursing into composites, and skips every other command,
   * which the platform would carry out.
   */
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    when (command) {
      is ModCompositeCommand -> command.commands().forEach { executeInteractively(context, it, editor) }
      is ModDisplayMessage -> shownMessages.add(command.messageText)
      else -> {}
    }
  }

  /**
   * Applies nothing here and only reports errors from display messages.
   */
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult = when (command) {
    is ModNothing -> ModCommandExecutor.Result.NOTHING
    is ModDisplayMessage ->
      if (command.kind == ModDisplayMessage.MessageKind.ERROR) ModCommandExecutor.Error(command.messageText) else ModCommandExecutor.Result.SUCCESS
    is ModCompositeCommand -> command.commands().map { executeInBatch(context, it) }.firstOrNull { it is ModCommandExecutor.Error }
                                ?: ModCommandExecutor.Result.SUCCESS
    else -> ModCommandExecutor.Result.SUCCESS
  }
}

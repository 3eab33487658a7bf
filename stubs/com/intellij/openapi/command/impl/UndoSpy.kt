// Stand-in for the host platform's UndoSpy: told about every command and undoable action of the undo manager.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

interface UndoSpy {
  fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy)
  fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType)
  fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean)
  fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean)
  fun commandMergerFlushed(project: Project?)
}

// Stand-in for the platform's undo manager base for remote clients: one undo and one redo stack of commands,
// sizes per document (a `null` document counts the global commands), merging of a group's commands, and the spy.
package com.jetbrains.rd.platform.codeWithMe.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId

abstract class RdAbstractUndoManager(val project: Project) : UndoManager() {
  data class DocRefWithId(val fileId: RdFileId, val docRef: DocumentReference)

  private class Command(val name: String?, var groupId: Any? = null, val actions: MutableList<UndoableAction> = ArrayList()) {
    fun isFor(refs: List<DocumentReference>?) =
      if (refs == null) actions.any { it.isGlobal } else actions.any { action -> action.affectedDocuments.orEmpty().any { it in refs } }
  }

  private val undoStack = ArrayList<Command>()
  private val redoStack = ArrayList<Command>()
  private var current: Command? = null
  private var merging = false
  private val spy: UndoSpy by lazy { createUndoSpy() }

  final override var isUndoInProgress = false
    private set
  final override var isRedoInProgress = false
    private set

  abstract fun createUndoSpy(): UndoSpy
  open fun canUseOriginator(): Boolean = true
  abstract fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId?

  fun commandStarted(policy: UndoConfirmationPolicy) {
    current = Command(CommandProcessor.getInstance().currentCommandName)
    spy.commandStarted(project, policy)
  }

  override fun undoableActionPerformed(action: UndoableAction) {
    val command = current ?: return
    command.actions.add(action)
    redoStack.clear()
    spy.undoableActionAdded(project, action, UndoableActionType.UNDOABLE)
  }

  fun commandFinished(name: String?, groupId: Any?, isTransparent: Boolean) {
    val command = current ?: return
    current = null
    if (command.actions.isNotEmpty()) {
      val last = undoStack.lastOrNull()
      if (merging && groupId != null && last?.groupId == groupId) last.actions.addAll(command.actions)
      else undoStack.add(command.also { it.groupId = groupId })
      merging = true
    }
    spy.commandFinished(project, name, groupId, isTransparent)
  }

  fun flushCurrentCommandMerger() {
    merging = false
    spy.commandMergerFlushed(project)
  }

  private fun refs(editor: FileEditor?): List<DocumentReference>? =
    (editor as? TextEditor)?.editor?.document?.let { listOf(DocumentReference(it, FileDocumentManager.getInstance().getFile(it))) }

  private fun stack(isUndo: Boolean) = if (isUndo) undoStack else redoStack

  fun getDocRefs(session: ClientAppSession, editor: FileEditor?): List<DocRefWithId> =
    refs(editor).orEmpty().mapNotNull { ref -> getFileId(session, ref)?.let { DocRefWithId(it, ref) } }

  fun getStackSize(docRef: DocumentReference?, isUndo: Boolean): Int = stack(isUndo).count { it.isFor(docRef?.let(::listOf)) }

  fun isUndoRedoAvailable(editor: FileEditor?, isUndo: Boolean): Boolean = stack(isUndo).any { it.isFor(refs(editor)) }

  fun undoOrRedo(editor: FileEditor?, isUndo: Boolean) {
    val refs = refs(editor)
    val command = stack(isUndo).lastOrNull { it.isFor(refs) } ?: return
    stack(isUndo).remove(command)
    if (isUndo) isUndoInProgress = true else isRedoInProgress = true
    try {
      if (isUndo) command.actions.asReversed().forEach { it.undo() } else command.actions.forEach { it.redo() }
    }
    finally {
      isUndoInProgress = false
      isRedoInProgress = false
    }
    stack(!isUndo).add(command)
    merging = false
    spy.undoRedoPerformed(project, editor, isUndo)
  }

  fun clearStacks(editor: FileEditor?) {
    val refs = refs(editor)
    undoStack.removeAll { refs == null || it.isFor(refs) }
    redoStack.removeAll { refs == null || it.isFor(refs) }
  }

  fun dumpState(editor: FileEditor?, title: String): String {
    val refs = refs(editor)
    return "$title: undo=${undoStack.filter { it.isFor(refs) }.map { it.name }} redo=${redoStack.filter { it.isFor(refs) }.map { it.name }}"
  }
}

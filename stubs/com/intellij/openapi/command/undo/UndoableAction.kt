// Stand-in for the host platform's UndoableAction: one change a command made, undone and redone as a unit.
package com.intellij.openapi.command.undo

interface UndoableAction {
  val affectedDocuments: Array<DocumentReference>?
  val isGlobal: Boolean
  fun undo()
  fun redo()
}

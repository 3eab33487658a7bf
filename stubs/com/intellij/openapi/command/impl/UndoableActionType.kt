// Stand-in for the host platform's UndoableActionType: how an action entered the undo manager.
package com.intellij.openapi.command.impl

enum class UndoableActionType { UNDOABLE, NON_UNDOABLE }

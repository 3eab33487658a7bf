// Stand-in for the host platform's Editor: a view of a document with a caret.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val isDisposed: Boolean
  val editorKind: EditorKind
  val component: JComponent
  val contentComponent: JComponent
  val caretModel: CaretModel
  val markupModel: MarkupModel
  fun visualToLogicalPosition(pos: VisualPosition): LogicalPosition
}

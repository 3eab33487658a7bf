// Stand-in for the host platform's EditorImpl: an editor of a document, created by EditorFactory.
package com.intellij.openapi.editor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override val editorKind: EditorKind = EditorKind.MAIN_EDITOR,
) : UserDataHolderBase(), Editor {
  /** The client the editor was opened for. */
  val clientId: ClientId = ClientId.current
  override var isDisposed: Boolean = false
    internal set
  override val component: JComponent = JPanel()
  override val contentComponent: JComponent = JPanel()
  val scrollPane: JScrollPane = JScrollPane()
  /**
   * This stub ignores the flag, unlike the platform's editor, which stops repainting while
   * painting is suppressed.
   */
  fun suppressPainting(suppress: Boolean) {}
  override val caretModel = CaretModel(document)
  override val markupModel = MarkupModel()

  /**
   * Copies line and column straight across, unlike the platform, which allows for folding and soft
   * wraps.
   */
  override fun visualToLogicalPosition(pos: VisualPosition) = LogicalPosition(pos.line, pos.column)

  /** The position at a point, on a grid of 8x16 pixel cells. */
  fun xyToLogicalPosition(point: java.awt.Point) = LogicalPosition(point.y / 16, point.x / 8)
}

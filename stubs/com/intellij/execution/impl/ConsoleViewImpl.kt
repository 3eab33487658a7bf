// Stand-in for the host platform's ConsoleViewImpl: a console panel showing its output in an editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import javax.swing.JPanel

open class ConsoleViewImpl(val project: Project?) : JPanel() {
  /**
   * Created at once here, while the platform's editor stays null until the view's UI is built.
   */
  val editor: Editor? = EditorImpl(DocumentImpl(""), project, EditorKind.CONSOLE)
}

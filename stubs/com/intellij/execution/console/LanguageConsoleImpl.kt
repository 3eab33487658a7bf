// Stand-in for the host platform's LanguageConsoleImpl: a console with an input editor below its output.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project

open class LanguageConsoleImpl(project: Project?) : ConsoleViewImpl(project) {
  val consoleEditor: Editor = EditorImpl(DocumentImpl(""), project, EditorKind.CONSOLE)
}

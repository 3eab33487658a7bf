// Stand-in for the host platform's TextEditor: a file editor showing a text editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface TextEditor : FileEditor {
  val editor: Editor
}

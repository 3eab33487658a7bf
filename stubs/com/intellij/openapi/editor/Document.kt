// Stand-in for the host platform's Document: the editable text behind editors.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  val lineCount: Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun setReadOnly(isReadOnly: Boolean)
}

// Stand-in for the host platform's EditorHyperlinkSupport: reads one line of console text.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

object EditorHyperlinkSupport {
  @JvmStatic fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
    val end = document.getLineEndOffset(lineNumber)
    val endWithEol = if (includeEol && end < document.textLength) end + 1 else end
    return document.charsSequence.subSequence(document.getLineStartOffset(lineNumber), endWithEol).toString()
  }
}

// Stand-in for the host platform's DocumentImpl: a document held in memory (its text does not change here).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.UserDataHolderBase

open class DocumentImpl(text: CharSequence, @Suppress("unused") acceptSlashR: Boolean = false) : UserDataHolderBase(), Document {
  private val chars: String = text.toString()

  override val text: String get() = chars
  override val charsSequence: CharSequence get() = chars
  override val textLength: Int get() = chars.length
  override val lineCount: Int get() = chars.count { it == '\n' } + 1

  override fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = chars.indexOf('\n', offset) + 1 }
    return offset
  }

  override fun getLineEndOffset(line: Int): Int = chars.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) chars.length else it }

  /**
   * This stub ignores the flag, unlike the platform, where a read-only document refuses changes.
   */
  override fun setReadOnly(isReadOnly: Boolean) {}
}

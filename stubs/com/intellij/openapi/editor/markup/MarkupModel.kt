// Stand-in for the host platform's MarkupModel: the highlighted ranges of a document or an editor.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int): RangeHighlighter =
    Highlighter(startOffset, endOffset, key).also { highlighters.add(it) }

  /**
   * These offsets stay fixed, unlike the platform's highlighters, which move with document edits.
   */
  private class Highlighter(override val startOffset: Int, override val endOffset: Int, override val textAttributesKey: TextAttributesKey?)
    : UserDataHolderBase(), RangeHighlighter
}

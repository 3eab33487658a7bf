// Stand-in for the host platform's console Filter: finds highlights and hyperlinks in one line of console text.
package com.intellij.execution.filters

import com.intellij.openapi.editor.markup.TextAttributes

interface Filter {
  /** [entireLength] is the offset of the line's end in the whole text. */
  fun applyFilter(line: String, entireLength: Int): Result?

  open class ResultItem(
    val highlightStartOffset: Int,
    val highlightEndOffset: Int,
    val hyperlinkInfo: HyperlinkInfo?,
    val highlightAttributes: TextAttributes? = null,
    val followedHyperlinkAttributes: TextAttributes? = null,
  )

  open class Result(val resultItems: List<ResultItem>)
}

// Stand-in for the host platform's FilterMixin: a filter with a heavy pass over the whole document.
package com.intellij.execution.filters

import com.intellij.openapi.editor.Document
import java.util.function.Consumer

interface FilterMixin {
  fun shouldRunHeavy(): Boolean
  fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: Consumer<Filter.Result>)
}

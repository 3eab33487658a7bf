// Stand-in for the host platform's CompositeFilter: runs several filters as one.
package com.intellij.execution.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.function.Consumer

class CompositeFilter(private val project: Project, private val filters: List<Filter>) : Filter, FilterMixin {
  /**
   * The platform's CompositeFilter skips filters that are not dumb-aware while indexes are built;
   * this stub runs every filter.
   */
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? =
    filters.flatMap { it.applyFilter(line, entireLength)?.resultItems.orEmpty() }.takeIf { it.isNotEmpty() }?.let { Filter.Result(it) }

  override fun shouldRunHeavy() = filters.any { it is FilterMixin && it.shouldRunHeavy() }

  override fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: Consumer<Filter.Result>) =
    filters.filterIsInstance<FilterMixin>().filter { it.shouldRunHeavy() }.forEach { it.applyHeavyFilter(copiedFragment, startOffset, startLineNumber, consumer) }
}

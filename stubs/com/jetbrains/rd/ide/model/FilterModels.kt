// Stand-in for the generated protocol models of console filters: the client asks for the highlights and
// hyperlinks of a console text and reports clicks on hyperlinks.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { StackTrace, Console, All }

abstract class FilterHighlighterModelBase {
  abstract val attributes: TextAttributesKeyModel
  abstract val id: Long
  abstract val properties: HighlighterPropertiesModel
  abstract val start: Int
  abstract val end: Int
}

data class FilterHighlighterModel(
  override val attributes: TextAttributesKeyModel, override val id: Long, override val properties: HighlighterPropertiesModel,
  override val start: Int, override val end: Int,
) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(
  val includeInOccurrenceNavigation: Boolean, override val attributes: TextAttributesKeyModel, override val id: Long,
  override val properties: HighlighterPropertiesModel, override val start: Int, override val end: Int,
) : FilterHighlighterModelBase()

data class FilterApplyArgs(val text: String, val filterKind: FilterKind)
data class FilterNavigateArgs(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val applyFilter = RdCall<FilterApplyArgs, List<FilterHighlighterModelBase>>()
  val navigate = Signal<FilterNavigateArgs>()
}

val Solution.filterProviderModel: FilterProviderModel get() = getOrCreateExtension(FilterProviderModel::class) { FilterProviderModel() }

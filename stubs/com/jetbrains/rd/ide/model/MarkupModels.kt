// Stand-in for the generated protocol models of markup: text style keys, highlighter properties and the
// highlighted ranges of a document or editor sent to a client.
package com.jetbrains.rd.ide.model

data class TextAttributesKeyModel(val externalName: String)
data class HighlighterPropertiesModel(val layer: Int, val greedyToLeft: Boolean, val greedyToRight: Boolean)
data class RdHighlighterModel(val start: Int, val end: Int, val attributes: TextAttributesKeyModel?)

/** The markup of a document in a project, or of one editor ([textControlId] set). */
data class RdMarkup(val documentId: RdDocumentId, val textControlId: TextControlId?, val projectId: RdProjectId?, val highlighters: List<RdHighlighterModel>)

/*
 * Sends highlighter ranges to a client. A contributor pairs a markup model with the document id
 * and either an editor's text control id or a project id, and fires the full list of highlighters
 * on the editors model. Sending waits on the client's global markup suppressor, so a send
 * requested while markup is suppressed happens when the last suppression ends.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkup
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.editorsModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.textControlId

/** Sends the markup of a client's documents and editors to it. */
class BackendMarkupHost(private val session: ClientAppSession) {
  /** The markup of one document in a project, or of one editor. */
  inner class MarkupContributor internal constructor(
    private val markup: MarkupModel, private val documentId: RdDocumentId, private val textControlId: TextControlId?, private val projectId: RdProjectId?,
  ) {
    /** Sends the whole current markup, once markup is no longer suppressed. */
    fun recoverMarkupState() = BackendMarkupSuppressors.getInstance(session).globalSuppressor.runWhenFree {
      // Highlighters are read when the action runs, not when it was requested, so a delayed send
      // carries the state at that later moment. Each highlighter gives its start and end offsets
      // and its style key, or null when it has none.
      val highlighters = markup.allHighlighters.map { RdHighlighterModel(it.startOffset, it.endOffset, it.textAttributesKey?.toModel()) }
      // Every send carries the whole list of highlighters, not the changes since the last one.
      session.getProtocol().editorsModel.markup.fire(RdMarkup(documentId, textControlId, projectId, highlighters))
    }
  }

  /** The markup of [document] in [project], if the document is bound to the client and has markup there. */
  fun getContributor(document: Document, project: Project): MarkupContributor? {
    // Returns null when the client's BackendDocumentHost has no synchronizer for the document.
    val documentId = session.service<BackendDocumentHost>().getSynchronizer(document)?.documentId ?: return null
    // Passing false asks for an existing markup model without creating one, so the result is null
    // when the document has no markup in the project.
    val markup = DocumentMarkupModel.forDocument(document, project, false) ?: return null
    // A document contributor carries the project id and no text control id. An editor contributor
    // carries the reverse.
    return MarkupContributor(markup, documentId, null, project.getOrCreateRdProjectId())
  }

  /** The markup of [editor], if it is one of the client's editors. */
  fun getContributor(editor: Editor): MarkupContributor? {
    // Editors that have no text control id get no contributor.
    val id = editor.textControlId ?: return null
    return MarkupContributor(editor.markupModel, id.documentId, id, null)
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.service()
  }
}

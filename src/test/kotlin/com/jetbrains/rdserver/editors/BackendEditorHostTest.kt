/*
 * Follows how the backend tracks a client's editors and their markup. Editors created under the
 * client's id get text-control ids that resolve back through BackendEditorHost, share their
 * document's id, appear in the editors model and leave it when released, and their text and caret
 * reach the client together as one patch. Markup recovery waits until every global suppression has
 * ended, and document-level markup is sent only for documents the client has an editor on.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.frontend.EditorsFrontend
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.example.connectClient
import com.jetbrains.rdserver.requests.engine
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class BackendEditorHostTest {
  private val factory = EditorFactory.getInstance()

  @Test
  fun `a client's editors get ids that map back to them and their state goes to the client`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "editors-guest")
    val session = client.session.appSession
    val document = DocumentImpl("ab\ncd")
    // Only editors created inside withClientId belong to the client; hostEditor, made outside it,
    // gets no id.
    val (first, second) = ClientId.withClientId(session.clientId) { factory.createEditor(document, project) to factory.createEditor(document, project) }
    val hostEditor = factory.createEditor(document, project)
    val id = first.textControlId!!
    val host = BackendEditorHost.getInstance(session)
    assertSame(first, host.tryGetSynchronizer(id)?.editor)
    // Two editors on one document share its document id but have distinct text-control ids.
    assertEquals(id.documentId, second.textControlId!!.documentId)
    assertNotEquals(id, second.textControlId)
    assertNull(hostEditor.textControlId)
    val model = session.getProtocol().editorsModel
    assertEquals(listOf(id, second.textControlId), model.editors.toList())

    first.caretModel.moveToOffset(4)
    // Both initial states are sent inside one accumulating session, so they reach the client as a
    // single RdPatch: the text item first, then the caret at offset 4.
    session.engine.openAccumulatingSession(true, "state", session).use {
      id.documentId.toSynchronizerOrNull(session)!!.sendInitialTextChange()
      host.tryGetSynchronizer(id)!!.sendInitialCaretState()
    }
    // An accumulating session that sends nothing adds no patch, so the list still holds exactly
    // one.
    session.engine.openAccumulatingSession(true, "empty", session).close()
    val expected = RdPatch(listOf(RdDocumentTextItem(id.documentId, "ab\ncd"), RdCaretItem(id, 4)))
    assertEquals(listOf(expected), client.frontend.part(EditorsFrontend::class).patches)

    factory.releaseEditor(first)
    // Releasing an editor drops both its synchronizer and its entry in the model.
    assertNull(host.tryGetSynchronizer(id))
    assertEquals(listOf(second.textControlId), model.editors.toList())
    factory.releaseEditor(second)
    factory.releaseEditor(hostEditor)
    client.disconnect()
    ProjectManager.closeProject(project)
  }

  @Test
  fun `markup is recovered once the last suppression ends, only for what the client has`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "markup-guest")
    val session = client.session.appSession
    val document = DocumentImpl("text")
    val editor = ClientId.withClientId(session.clientId) { factory.createEditor(document, project) }
    val id = editor.textControlId!!
    // This 0-1 highlighter with key KEY is the one expected later as RdHighlighterModel(0, 1,
    // KEY).
    editor.markupModel.addRangeHighlighter(TextAttributesKey.createTextAttributesKey("KEY"), 0, 1)
    val markupHost = BackendMarkupHost.getInstance(session)
    val received = client.frontend.part(EditorsFrontend::class).markup

    val command = LifetimeDefinition()
    val other = LifetimeDefinition()
    // Two suppressions are held at once; recovery asked for meanwhile is held back rather than
    // dropped.
    BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(command, "command")
    BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(other, "other")
    markupHost.getContributor(editor)!!.recoverMarkupState()
    command.terminate()
    assertTrue(received.isEmpty())
    // Ending the last suppression sends the editor's markup, carrying document and editor ids and
    // no project id.
    other.terminate()
    assertEquals(listOf(RdMarkup(id.documentId, id, null, listOf(RdHighlighterModel(0, 1, TextAttributesKeyModel("KEY"))))), received)

    // Before a document markup model exists the document has no contributor; after one is created
    // it has.
    assertNull(markupHost.getContributor(document, project))
    DocumentMarkupModel.forDocument(document, project, true)!!.addRangeHighlighter(null, 1, 3)
    markupHost.getContributor(document, project)!!.recoverMarkupState()
    // Document-level markup has no editor id but carries the project id, and a highlighter added
    // without a key maps to a null key.
    assertEquals(RdMarkup(id.documentId, null, project.getOrCreateRdProjectId(), listOf(RdHighlighterModel(1, 3, null))), received.last())
    val unbound = DocumentImpl("x")
    DocumentMarkupModel.forDocument(unbound, project, true)
    // A document the client has no editor on gets no contributor even with a markup model, and
    // neither does a host editor on it.
    assertNull(markupHost.getContributor(unbound, project))
    assertNull(markupHost.getContributor(factory.createEditor(unbound, project).also { factory.releaseEditor(it) }))

    factory.releaseEditor(editor)
    client.disconnect()
    ProjectManager.closeProject(project)
  }
}

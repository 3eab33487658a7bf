/*
 * Binds every editor created for this session's client. Its document is bound first, then the
 * editor gets a TextControlId made of that document's id and a host-wide counter. The id is stored
 * in the map, on the editor's user data and in the protocol's editors list. The listener
 * registered in init is tied to the host's disposal; it binds editors on creation and unbinds them
 * on release.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorFactoryEvent
import com.intellij.openapi.editor.EditorFactoryListener
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdCaretItem
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.editorsModel
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.requests.engine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Sends the state of one bound editor to its client. */
class EditorSynchronizer(val textControlId: TextControlId, val editor: Editor, private val session: ClientAppSession) {
  /**
   * Sends nothing until called, then pushes the current caret offset into the engine's current
   * change scope.
   */
  fun sendInitialCaretState() = session.engine.currentChangeScope.pushChange(RdCaretItem(textControlId, editor.caretModel.offset))
}

/** The editors of one client: each editor created for it gets a [TextControlId] the client names it by. */
class BackendEditorHost(private val session: ClientAppSession) : Disposable {
  private val synchronizers = ConcurrentHashMap<TextControlId, EditorSynchronizer>()
  private val lastId = AtomicInteger()
  private val model = session.getProtocol().editorsModel

  init {
    model.getEditorStates.setSuspend { _, ids -> getEditorStates(session, ids) }
    EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: EditorFactoryEvent) {
        if (ClientEditorManager.getClientId(event.editor) == session.clientId) bind(event.editor)
      }

      override fun editorReleased(event: EditorFactoryEvent) {
        val id = event.editor.synchronizer?.textControlId ?: return
        // The model entry is removed only when the map held the id, so a repeated release leaves
        // the model alone.
        if (synchronizers.remove(id) != null) model.editors.remove(id)
      }
    }, this)
  }

  private fun bind(editor: Editor) {
    val documentId = session.service<BackendDocumentHost>().bind(editor.document).documentId
    // Two editors on one document share the document id and differ only in the counter, e.g. (1,
    // 1) and then (1, 2) if nothing else binds in between.
    val synchronizer = EditorSynchronizer(TextControlId(documentId, lastId.incrementAndGet()), editor, session)
    synchronizers[synchronizer.textControlId] = synchronizer
    editor.putUserData(SYNCHRONIZER, synchronizer)
    // The id is announced last, so it already resolves through tryGetSynchronizer by the time the
    // client sees it.
    model.editors.add(synchronizer.textControlId)
  }

  fun tryGetSynchronizer(id: TextControlId): EditorSynchronizer? = synchronizers[id]

  /**
   * This does nothing itself, yet disposal still removes the editor factory listener, which was
   * registered with this host as its parent.
   */
  override fun dispose() {}

  companion object {
    private val SYNCHRONIZER = Key.create<EditorSynchronizer>("rdserver.editorSynchronizer")

    fun getInstance(session: ClientAppSession): BackendEditorHost = session.service()

    fun getTextControlId(editor: Editor): TextControlId? = editor.synchronizer?.textControlId

    val Editor.synchronizer: EditorSynchronizer? get() = getUserData(SYNCHRONIZER)
  }
}

val Editor.textControlId: TextControlId? get() = BackendEditorHost.getTextControlId(this)

// Stand-in for the host platform's EditorFactory: creates and releases editors and tells its listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class EditorFactory private constructor() {
  private val editors = CopyOnWriteArrayList<EditorImpl>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  fun createEditor(document: Document, project: Project?, kind: EditorKind = EditorKind.MAIN_EDITOR): Editor =
    EditorImpl(document, project, kind).also { editor ->
      editors.add(editor)
      listeners.forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
    }

  fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    (editor as EditorImpl).isDisposed = true
    listeners.forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
  }

  fun addEditorFactoryListener(listener: EditorFactoryListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)

interface EditorFactoryListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}

/*
 * Hands out increasing int ids for a project session's file editors and resolves them back to the
 * editors.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.service
import com.intellij.openapi.fileEditor.FileEditor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The file editors of one client in one project, by the ids the client names them with. */
class BackendFileEditorHost {
  private val editors = ConcurrentHashMap<Int, FileEditor>()
  private val lastId = AtomicInteger()

  /**
   * Ids start at 1; binding the same editor twice gives two ids, and both resolve to it.
   */
  fun bind(editor: FileEditor): Int = lastId.incrementAndGet().also { editors[it] = editor }

  fun getEditor(id: Int): FileEditor? = editors[id]

  companion object {
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.service()
  }
}

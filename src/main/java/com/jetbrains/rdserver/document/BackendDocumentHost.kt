/*
 * Keeps one PatchEngineDocumentSynchronizer per document for a client session, gives each a
 * numeric RdDocumentId, and finds it again either by that id or by document identity.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdserver.requests.engine
import java.util.concurrent.ConcurrentHashMap

/** The documents bound to one client, each with its synchronizer. */
class BackendDocumentHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<RdDocumentId, PatchEngineDocumentSynchronizer>()

  fun bind(document: Document): PatchEngineDocumentSynchronizer = synchronized(synchronizers) {
    // Lookup and insert share the map's lock, so binding one document twice, even from two
    // threads, returns the same synchronizer; ids follow the map size, so with two documents bound
    // the next one gets RdDocumentId(3).
    getSynchronizer(document)
    ?: RdDocumentId(synchronizers.size + 1).let { id -> PatchEngineDocumentSynchronizer(id, document, session.engine).also { synchronizers[id] = it } }
  }

  fun getSynchronizer(id: RdDocumentId): PatchEngineDocumentSynchronizer? = synchronizers[id]

  /**
   * Matches by reference, not equals, scanning every bound synchronizer.
   */
  fun getSynchronizer(document: Document): PatchEngineDocumentSynchronizer? = synchronizers.values.firstOrNull { it.document === document }
}

fun RdDocumentId.toSynchronizerOrNull(session: ClientAppSession): PatchEngineDocumentSynchronizer? =
  session.service<BackendDocumentHost>().getSynchronizer(this)

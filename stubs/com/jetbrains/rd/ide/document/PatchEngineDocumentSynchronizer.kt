// Stand-in for the host's document synchronizer: sends a document bound to a client through the patch engine.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentTextItem
import com.jetbrains.rd.ide.requests.PatchEngine

class PatchEngineDocumentSynchronizer(val documentId: RdDocumentId, val document: Document, private val engine: PatchEngine) {
  fun sendInitialTextChange() = engine.currentChangeScope.pushChange(RdDocumentTextItem(documentId, document.text))
}

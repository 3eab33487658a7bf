// Stand-in for the host platform's DocumentReference: a document, or the file it belongs to, as undo sees it.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

class DocumentReference(val document: Document?, val file: VirtualFile?) {
  override fun equals(other: Any?) =
    other is DocumentReference && if (document != null && other.document != null) document === other.document else file != null && file == other.file

  override fun hashCode() = file?.hashCode() ?: System.identityHashCode(document)
  override fun toString() = "DocumentReference(${file ?: document})"
}

// Stand-in for the host platform's FileDocumentManager: one document per file, loaded from disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Decodes the file with the JVM default charset and keeps its line separators, while the
   * platform uses the file's charset and converts separators to \n.
   */
  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory || !file.isValid) null else documents.computeIfAbsent(file) { DocumentImpl(String(it.contentsToByteArray())) }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}

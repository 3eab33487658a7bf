// Stand-in for the host platform's PsiUtilBase: the file shown in an editor.
package com.intellij.psi.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.WeakHashMap

object PsiUtilBase {
  private val files = WeakHashMap<Document, PsiFile>()

  /**
   * This never returns null, while the platform returns null when the document has no PSI file.
   */
  @JvmStatic fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? =
    synchronized(files) { files.getOrPut(editor.document) { PsiFile(project, editor.document) } }
}

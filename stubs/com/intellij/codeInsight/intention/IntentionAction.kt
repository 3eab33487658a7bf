// Stand-in for the host platform's IntentionAction: an action offered by Alt+Enter at the caret.
package com.intellij.codeInsight.intention

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  val text: String
  /**
   * Defaults to true here, while the platform's interface leaves it abstract.
   */
  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
  fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}

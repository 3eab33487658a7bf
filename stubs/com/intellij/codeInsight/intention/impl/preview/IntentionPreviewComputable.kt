// Stand-in for the host platform's IntentionPreviewComputable: computes an intention's preview.
package com.intellij.codeInsight.intention.impl.preview

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.Callable

class IntentionPreviewComputable(private val project: Project, private val action: IntentionAction, private val file: PsiFile,
                                 private val editor: Editor, private val fixOffset: Int) : Callable<IntentionPreviewInfo> {
  /**
   * Runs the action on the given file and ignores fixOffset, while the platform works on a copy of
   * the file.
   */
  override fun call(): IntentionPreviewInfo = action.generatePreview(project, editor, file)
}

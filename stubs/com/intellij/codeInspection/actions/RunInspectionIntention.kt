// Stand-in for the host platform's RunInspectionIntention: runs one inspection over a scope.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class RunInspectionIntention(override val text: String) : IntentionAction {
  /**
   * Empty here, while the platform runs the inspection.
   */
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
}

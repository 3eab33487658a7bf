// Stand-in for the host platform's ShowIntentionActionsHandler: gathers the intentions at the caret and runs one.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class ShowIntentionActionsHandler {
  companion object {
    /**
     * All available intentions go into intentions here, while the platform also fills the fix and
     * gutter groups.
     */
    @JvmStatic fun calcCachedIntentions(project: Project, editor: Editor, file: PsiFile): CachedIntentions = CachedIntentions().apply {
      IntentionManager.getInstance().availableIntentions.filter { it.isAvailable(project, editor, file) }
        .mapTo(intentions) { IntentionActionWithTextCaching(it) }
    }

    @JvmStatic fun chooseActionAndInvoke(file: PsiFile, editor: Editor, action: IntentionAction, text: String): Boolean {
      if (!action.isAvailable(file.project, editor, file)) return false
      action.invoke(file.project, editor, file)
      return true
    }
  }
}

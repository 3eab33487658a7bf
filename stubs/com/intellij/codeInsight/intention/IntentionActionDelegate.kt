// Stand-in for the host platform's IntentionActionDelegate: an intention wrapping another.
package com.intellij.codeInsight.intention

interface IntentionActionDelegate {
  val delegate: IntentionAction

  companion object {
    @JvmStatic fun unwrap(action: IntentionAction): IntentionAction =
      if (action is IntentionActionDelegate) unwrap(action.delegate) else action
  }
}

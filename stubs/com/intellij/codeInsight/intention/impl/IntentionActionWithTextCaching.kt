// Stand-in for the host platform's IntentionActionWithTextCaching: an intention as listed in the menu.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet

class IntentionActionWithTextCaching(val action: IntentionAction, val optionActions: List<IntentionAction> = emptyList(),
                                     val fixOffset: Int = -1) {
  companion object {
    @JvmStatic fun getShortcutSet(action: IntentionAction): ShortcutSet? = (action as? ShortcutProvider)?.getShortcut()
  }
}

// Stand-in for the host platform's CachedIntentions: the intentions at the caret, by group.
package com.intellij.codeInsight.intention.impl

import com.intellij.openapi.util.Iconable
import javax.swing.Icon

class CachedIntentions {
  val errorFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val inspectionFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val intentions = LinkedHashSet<IntentionActionWithTextCaching>()
  val gutters = LinkedHashSet<IntentionActionWithTextCaching>()
  val notifications = LinkedHashSet<IntentionActionWithTextCaching>()
  val allActions: List<IntentionActionWithTextCaching>
    get() = (errorFixes + inspectionFixes + intentions + gutters + notifications).toList()

  /**
   * Gives null for any action that is not Iconable, while the platform picks a default icon from
   * the action's group.
   */
  fun getIcon(item: IntentionActionWithTextCaching): Icon? = (item.action as? Iconable)?.getIcon(0)
}

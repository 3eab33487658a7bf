// Stand-in for the host platform's CustomizableIntentionAction: an intention that adjusts its menu item.
package com.intellij.codeInsight.intention

interface CustomizableIntentionAction : IntentionAction {
  val isShowIcon: Boolean
  val isSelectable: Boolean
  val isShowSubmenu: Boolean
  val tooltipText: String?
}

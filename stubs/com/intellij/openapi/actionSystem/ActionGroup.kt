// Stand-in for the host's action groups: children per event, and a rearrangement of the visible ones.
package com.intellij.openapi.actionSystem

abstract class ActionGroup(text: String? = null, var isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  open fun postProcessVisibleChildren(e: AnActionEvent, visibleChildren: List<AnAction>): List<AnAction> = visibleChildren
}

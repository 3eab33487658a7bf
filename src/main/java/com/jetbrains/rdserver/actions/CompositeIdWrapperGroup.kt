/*
 * Wraps a fixed list of actions as one group, so they can be expanded together under a single id.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Stands for several groups a client shows under one composite [id]; its children are those groups. */
class CompositeIdWrapperGroup(val id: String, val actions: List<AnAction>) : ActionGroup() {
  /**
   * Returns the same list whatever the event, including a null event.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}

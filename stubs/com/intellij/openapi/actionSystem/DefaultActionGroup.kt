// Stand-in for the host's group over a mutable list of actions.
package com.intellij.openapi.actionSystem

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  private val actions = actions.toMutableList()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
  fun add(action: AnAction) { actions.add(action) }
  fun addAll(vararg actions: AnAction) { this.actions.addAll(actions) }
  fun removeAll() = actions.clear()
}

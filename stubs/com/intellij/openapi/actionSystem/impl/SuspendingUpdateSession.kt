// Stand-in for the host's update session: updates each action once per session and caches its presentation
// and a group's children, under the cache names "presentation" and "children".
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation

class SuspendingUpdateSession(private val place: String) {
  private val caches = LinkedHashMap<Pair<AnAction, String>, Any?>()

  fun visitCaches(block: (AnAction, String, Any?) -> Unit) = caches.entries.toList().forEach { block(it.key.first, it.key.second, it.value) }

  @Suppress("UNCHECKED_CAST")
  private inline fun <T> cached(action: AnAction, name: String, compute: () -> T): T =
    if (caches.containsKey(action to name)) caches[action to name] as T else compute().also { caches[action to name] = it }

  suspend fun presentationSuspend(action: AnAction): Presentation = cached(action, "presentation") {
    action.templatePresentation.clone().also { action.update(AnActionEvent(it, place)) }
  }

  suspend fun childrenSuspend(group: ActionGroup): List<AnAction> = cached(group, "children") {
    group.getChildren(AnActionEvent(presentationSuspend(group), place)).toList()
  }

  /** The visible children, with those of non-popup child groups in their place. */
  suspend fun expandedChildrenSuspend(group: ActionGroup): List<AnAction> = childrenSuspend(group).flatMap {
    if (!presentationSuspend(it).isVisible) emptyList() else if (it is ActionGroup && !it.isPopup) expandedChildrenSuspend(it) else listOf(it)
  }

  /** Caches [children] as rearranged by [group] as the group's children. */
  suspend fun rearrangedChildrenSuspend(group: ActionGroup, children: List<AnAction>): List<AnAction> = cached(group, "children") {
    group.postProcessVisibleChildren(AnActionEvent(presentationSuspend(group), place), children).onEach { presentationSuspend(it) }
  }
}

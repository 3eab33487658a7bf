// Stand-in for the host's action registry: actions by id.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  /**
   * A repeated id replaces the earlier action here; the platform reports the taken id instead.
   */
  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun unregisterAction(id: String) { actions.remove(id) }
  fun getAction(id: String): AnAction? = actions[id]
  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance(): ActionManager = instance
  }
}

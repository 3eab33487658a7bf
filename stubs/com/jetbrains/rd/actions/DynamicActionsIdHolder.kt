// Stand-in for the platform's per-client ids of actions that have no registered id.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import java.util.IdentityHashMap

class DynamicActionsIdHolder {
  private val ids = IdentityHashMap<AnAction, String>()
  private val actions = HashMap<String, AnAction>()

  @Synchronized
  fun getOrCreateId(action: AnAction): String = ids.getOrPut(action) { "dynamic.${ids.size}".also { actions[it] = action } }

  @Synchronized
  fun getAction(id: String): AnAction? = actions[id]
}

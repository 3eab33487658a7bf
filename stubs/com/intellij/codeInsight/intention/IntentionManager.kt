// Stand-in for the host platform's IntentionManager: the registered intentions.
package com.intellij.codeInsight.intention

import java.util.concurrent.CopyOnWriteArrayList

class IntentionManager {
  val availableIntentions = CopyOnWriteArrayList<IntentionAction>()

  fun addAction(action: IntentionAction) = availableIntentions.add(action)

  companion object {
    private val instance = IntentionManager()
    @JvmStatic fun getInstance() = instance
  }
}

// Stand-in for the host's action utilities: the presentation key of an action's inline actions.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key

object ActionUtil {
  @JvmField val INLINE_ACTIONS: Key<List<AnAction>> = Key.create("INLINE_ACTIONS")
}
